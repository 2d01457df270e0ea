/*
 * Runtime form of a conjunction. It evaluates each child function against the same external row
 * and combines the results with NoSqlExpressions.and.
 */
package com._1c.dmf.internal.sourceframework.nitrite.function;

import com._1c.dmf.nosql.expression.INoSqlExpression;
import com._1c.dmf.nosql.expression.NoSqlExpressions;
import com._1c.dmf.source.IRow;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;

import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public final class AndNitriteExpressionFunction extends NitriteExpressionFunction {
    private final List<NitriteExpressionFunction> expressions;

    /**
     * The list is stored by reference, not copied, so the caller must not change it afterwards.
     */
    public AndNitriteExpressionFunction(List<NitriteExpressionFunction> expressions) {
        Preconditions.checkNotNull(expressions, "expressions must not be null");

        this.expressions = expressions;
    }

    @Override
    public INoSqlExpression evaluate(@Nullable IRow externalRow) {
        // Children are evaluated in list order, and the nullable row is passed to each one
        // unchanged. With an empty list, and() receives an empty list.
        return NoSqlExpressions.and(StreamSupport.stream(expressions)
                .map(expression -> expression.evaluate(externalRow))
                .collect(Collectors.toList()));
    }
}
