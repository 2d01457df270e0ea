package com._1c.dmf.sql.operators;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had. (Shell: members to be written.)
 */
public abstract class SelectOperator {
}
