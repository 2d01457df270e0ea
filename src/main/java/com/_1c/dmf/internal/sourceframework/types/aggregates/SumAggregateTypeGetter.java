/*
 * Decides the result class of a sum aggregate from the class of its column, widening integer
 * classes by one step and rejecting classes that cannot be summed.
 */
package com._1c.dmf.internal.sourceframework.types.aggregates;

import com._1c.dmf.internal.sourceframework.types.IAggregateTypeGetter;
import com._1c.dmf.internal.sourceframework.types.ITypeGetterContext;
import com._1c.dmf.source.ResultType.ResultClass;
import com._1c.dmf.source.SourceException;
import com._1c.dmf.source.aggregate.SumSourceAggregateFunction;

public final class SumAggregateTypeGetter implements IAggregateTypeGetter<SumSourceAggregateFunction> {


    @Override
    public ResultClass getType(final ITypeGetterContext context, final SumSourceAggregateFunction expression) {
        final ResultClass operandType = context.getType(expression.getColumn());
        // An untyped column leaves the sum untyped rather than raising an error.
        if (null == operandType) {
            return null;
        }
        // INTEGER widens to LONG and LONG to BIG_DECIMAL, so a LONG column sums to BIG_DECIMAL;
        // BIG_DECIMAL and DOUBLE keep their own class.
        switch (operandType) {
            case INTEGER:
                return ResultClass.LONG;
            case LONG:
            case BIG_DECIMAL:
                return ResultClass.BIG_DECIMAL;
            case DOUBLE:
                return ResultClass.DOUBLE;
        }
        // Any other class, such as STRING or a date, falls out of the switch and is rejected here.
        throw new SourceException("summing up values of unsupported type " + operandType);
    }


    @Override
    public Class<SumSourceAggregateFunction> evaluableType() {
        return SumSourceAggregateFunction.class;
    }
}
