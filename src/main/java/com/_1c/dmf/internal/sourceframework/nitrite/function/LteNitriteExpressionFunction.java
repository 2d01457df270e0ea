package com._1c.dmf.internal.sourceframework.nitrite.function;

import com._1c.dmf.internal.sourceframework.expression.ISourceExpressionFunction;
import com._1c.dmf.nosql.expression.INoSqlExpression;
import com._1c.dmf.nosql.expression.NoSqlExpressions;

/**
 * Builds a NoSql less-than-or-equal test.
 */
public final class LteNitriteExpressionFunction extends CompareNitriteExpressionFunction {
    public LteNitriteExpressionFunction(String columnName, ISourceExpressionFunction function) {
        super(columnName, function);
    }

    @Override
    protected INoSqlExpression evaluate(Object object) {
        return NoSqlExpressions.lte(columnName, object);
    }
}
