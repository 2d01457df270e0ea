/*
 * Works out the result class of an average aggregate by reusing the sum rules. getType builds a
 * fresh sum over the same column, asks the held sum getter for its class, and turns LONG into
 * BIG_DECIMAL; every other outcome, null included, passes through.
 */
package com._1c.dmf.internal.sourceframework.types.aggregates;

import com._1c.dmf.internal.sourceframework.types.IAggregateTypeGetter;
import com._1c.dmf.internal.sourceframework.types.ITypeGetterContext;
import com._1c.dmf.source.ResultType.ResultClass;
import com._1c.dmf.source.aggregate.AvgSourceAggregateFunction;
import com._1c.dmf.source.aggregate.SourceAggregateFunctions;

public final class AvgAggregateTypeGetter implements IAggregateTypeGetter<AvgSourceAggregateFunction> {

    private final SumAggregateTypeGetter sumGetter = new SumAggregateTypeGetter();

    @Override
    public ResultClass getType(final ITypeGetterContext context, final AvgSourceAggregateFunction expression) {
        final ResultClass sumType = this.sumGetter.getType(context, SourceAggregateFunctions.sum(expression.getColumn()));
        // An INTEGER column sums to LONG, so its average is BIG_DECIMAL; a DOUBLE column stays
        // DOUBLE, and unsupported columns fail inside the sum getter.
        return sumType == ResultClass.LONG ? ResultClass.BIG_DECIMAL : sumType;
    }


    @Override
    public Class<AvgSourceAggregateFunction> evaluableType() {
        return AvgSourceAggregateFunction.class;
    }
}
