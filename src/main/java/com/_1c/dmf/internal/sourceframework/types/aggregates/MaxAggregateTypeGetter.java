/*
 * Gives a maximum aggregate the same result class as the column it reads, by asking the context to
 * type that column; whatever class the context returns, null included, comes back unchanged with
 * no widening.
 */
package com._1c.dmf.internal.sourceframework.types.aggregates;

import com._1c.dmf.internal.sourceframework.types.IAggregateTypeGetter;
import com._1c.dmf.internal.sourceframework.types.ITypeGetterContext;
import com._1c.dmf.source.ResultType.ResultClass;
import com._1c.dmf.source.aggregate.MaxSourceAggregateFunction;

public final class MaxAggregateTypeGetter implements IAggregateTypeGetter<MaxSourceAggregateFunction> {


    @Override
    public ResultClass getType(final ITypeGetterContext context, final MaxSourceAggregateFunction expression) {
        return context.getType(expression.getColumn());
    }


    @Override
    public Class<MaxSourceAggregateFunction> evaluableType() {
        return MaxSourceAggregateFunction.class;
    }
}
