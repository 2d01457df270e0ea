package com._1c.dmf.sqlframework;

/**
 * Stand-in for the module com._1c.dmf.sqlframework, which can't be had: the version of a database
 * server, for SQL that only some versions have.
 */
public interface IDbmsVersion {
}
