package com._1c.dmf.sql;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: a statement that changes rows
 * (INSERT).
 */
public abstract class DmlOperator extends SqlOperator {
}
