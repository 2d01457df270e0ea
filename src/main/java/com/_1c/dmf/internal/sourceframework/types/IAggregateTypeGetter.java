package com._1c.dmf.internal.sourceframework.types;

import com._1c.dmf.common.evaluation.IEvaluator;
import com._1c.dmf.source.ResultType;
import com._1c.dmf.source.SourceAggregateFunction;
import com.e1c.annotations.Nullable;

/**
 * Implementation of this interface gets result class of passed {@link SourceAggregateFunction}
 * method:
 * 1. Implementation may call {@code ctx.getType(someExpression)} to get resultClass of expression
 * 2. Return null if resultType can't be found
 *
 * @param <T> type of {@link SourceAggregateFunction}
 */

public interface IAggregateTypeGetter<T extends SourceAggregateFunction> extends IEvaluator<T> {
    /**
     * Called with the aggregate already cast to this getter's evaluable type; null means the type
     * is unknown.
     */
    @Nullable ResultType.ResultClass getType(ITypeGetterContext ctx, T aggregateFunction);
}
