package com._1c.dmf.sql;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: an expression of the SQL tree; built
 * by {@link com._1c.dmf.sql.expressions.SqlExpressions}.
 */
public abstract class SqlExpression extends SqlNode {
}
