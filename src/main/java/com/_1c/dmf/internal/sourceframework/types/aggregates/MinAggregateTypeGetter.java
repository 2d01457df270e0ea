/*
 * Gives a minimum aggregate the class of its column as reported by the context, so a LOCAL_DATE
 * column yields LOCAL_DATE and an untyped column yields null; no widening or validation happens
 * here.
 */
package com._1c.dmf.internal.sourceframework.types.aggregates;

import com._1c.dmf.internal.sourceframework.types.IAggregateTypeGetter;
import com._1c.dmf.internal.sourceframework.types.ITypeGetterContext;
import com._1c.dmf.source.ResultType.ResultClass;
import com._1c.dmf.source.aggregate.MinSourceAggregateFunction;

public final class MinAggregateTypeGetter implements IAggregateTypeGetter<MinSourceAggregateFunction> {


    @Override
    public ResultClass getType(final ITypeGetterContext context, final MinSourceAggregateFunction expression) {
        return context.getType(expression.getColumn());
    }


    @Override
    public Class<MinSourceAggregateFunction> evaluableType() {
        return MinSourceAggregateFunction.class;
    }
}
