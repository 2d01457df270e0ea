package com._1c.dmf.sql.operators;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: the direction of an ORDER BY item.
 */
public enum SortOrder {
    ASC, DESC
}
