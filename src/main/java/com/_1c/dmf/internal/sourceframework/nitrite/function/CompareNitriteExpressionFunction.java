/*
 * Base for the runtime single-column comparisons. evaluate first applies the compiled value
 * function to the external row, then hands the resulting object to the subclass, which builds the
 * matching NoSQL comparison.
 */
package com._1c.dmf.internal.sourceframework.nitrite.function;

import com._1c.dmf.internal.sourceframework.expression.ISourceExpressionFunction;
import com._1c.dmf.nosql.expression.INoSqlExpression;
import com._1c.dmf.source.IRow;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;

public abstract class CompareNitriteExpressionFunction extends NitriteExpressionFunction {
    /**
     * This field is protected so that subclasses can name the column in the expressions they
     * build.
     */
    protected final String columnName;
    private final ISourceExpressionFunction function;

    protected CompareNitriteExpressionFunction(String columnName, ISourceExpressionFunction function) {
        Preconditions.checkNotNull(columnName, "columnName must not be null");
        Preconditions.checkNotNull(function, "function must not be null");

        this.columnName = columnName;
        this.function = function;
    }

    @Override
    public final INoSqlExpression evaluate(@Nullable IRow externalRow) {
        return evaluate(function.apply(externalRow));
    }

    /**
     * The object is the value already computed for the current row, and it may be whatever the
     * function returned, including null.
     */
    protected abstract INoSqlExpression evaluate(Object object);
}
