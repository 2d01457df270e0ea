package com._1c.dmf.nosql.expression;

import com._1c.dmf.nosql.INoSqlDocument;

/**
 * Stand-in for the module com._1c.dmf.nosql, which can't be had: a filter on documents, built with
 * {@link NoSqlExpressions}.
 */
public interface INoSqlExpression {

    boolean matches(INoSqlDocument document);
}
