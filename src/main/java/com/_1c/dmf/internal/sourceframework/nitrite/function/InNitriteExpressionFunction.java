/*
 * Runtime membership test. It applies each compiled candidate function to the external row and
 * passes the results to NoSqlExpressions.in along with the column name.
 */
package com._1c.dmf.internal.sourceframework.nitrite.function;

import com._1c.dmf.internal.sourceframework.expression.ISourceExpressionFunction;
import com._1c.dmf.nosql.expression.INoSqlExpression;
import com._1c.dmf.nosql.expression.NoSqlExpressions;
import com._1c.dmf.source.IRow;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;

import java.util.List;

import java8.util.stream.StreamSupport;

public final class InNitriteExpressionFunction extends NitriteExpressionFunction {
    private final String columnName;
    /**
     * The list is stored by reference, not copied.
     */
    private final List<ISourceExpressionFunction> values;

    public InNitriteExpressionFunction(String columnName, List<ISourceExpressionFunction> values) {
        Preconditions.checkNotNull(columnName, "columnName must not be null");
        Preconditions.checkNotNull(values, "values must not be null");

        this.columnName = columnName;
        this.values = values;
    }

    @Override
    public INoSqlExpression evaluate(@Nullable IRow externalRow) {
        // Because the stream is lazy, each function is applied only when in() pulls the next
        // element from the iterator. The values keep list order: with two candidates yielding 1
        // and 2, in() sees 1, then 2.
        return NoSqlExpressions.in(columnName,
                StreamSupport.stream(values)
                        .map(value -> value.apply(externalRow))
                        .iterator());
    }
}
