package com._1c.dmf.sql;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: a statement of the SQL tree; built by
 * {@link com._1c.dmf.sql.operators.SqlOperators}.
 */
public abstract class SqlOperator extends SqlNode {
}
