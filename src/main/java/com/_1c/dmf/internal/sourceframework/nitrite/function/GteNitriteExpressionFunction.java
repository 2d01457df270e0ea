/*
 * Runtime greater-or-equal test: it builds a gte NoSQL expression from the column name and the
 * value computed for the row.
 */
package com._1c.dmf.internal.sourceframework.nitrite.function;

import com._1c.dmf.internal.sourceframework.expression.ISourceExpressionFunction;
import com._1c.dmf.nosql.expression.INoSqlExpression;
import com._1c.dmf.nosql.expression.NoSqlExpressions;

public final class GteNitriteExpressionFunction extends CompareNitriteExpressionFunction {

    public GteNitriteExpressionFunction(String columnName, ISourceExpressionFunction function) {
        super(columnName, function);
    }

    @Override
    protected INoSqlExpression evaluate(Object object) {
        return NoSqlExpressions.gte(columnName, object);
    }

}
