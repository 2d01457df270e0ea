/*
 * Common type for the compiled filter nodes: evaluate turns the node into a NoSQL expression for
 * one external row, and that row may be null.
 */
package com._1c.dmf.internal.sourceframework.nitrite.function;

import com._1c.dmf.nosql.expression.INoSqlExpression;
import com._1c.dmf.source.IRow;
import com.e1c.annotations.Nullable;

public abstract class NitriteExpressionFunction {
    public abstract INoSqlExpression evaluate(@Nullable IRow externalRow);
}
