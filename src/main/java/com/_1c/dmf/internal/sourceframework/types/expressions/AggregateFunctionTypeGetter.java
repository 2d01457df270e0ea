/*
 * Types an expression that wraps an aggregate function by handing the inner function back to the
 * context, so the wrapper's class is whatever the context reports for that function, with no rule
 * of its own added.
 */
package com._1c.dmf.internal.sourceframework.types.expressions;

import com._1c.dmf.internal.sourceframework.types.IExpressionTypeGetter;
import com._1c.dmf.internal.sourceframework.types.ITypeGetterContext;
import com._1c.dmf.source.ResultType.ResultClass;
import com._1c.dmf.source.expression.AggregateFunctionExpression;

public final class AggregateFunctionTypeGetter implements IExpressionTypeGetter<AggregateFunctionExpression> {

    @Override
    public ResultClass getType(final ITypeGetterContext context, final AggregateFunctionExpression expression) {
        return context.getType(expression.getAggregateFunction());
    }

    @Override
    public Class<AggregateFunctionExpression> evaluableType() {
        return AggregateFunctionExpression.class;
    }
}
