package com._1c.dmf.common;

/**
 * Stand-in for the module com._1c.dmf.common, which can't be had: the database management systems
 * that SQL is written for.
 */
public enum DatabaseType {
    MS_SQL_SERVER,
    POSTGRESQL,
    SQLITE,
    DBENG8,
    H2
}
