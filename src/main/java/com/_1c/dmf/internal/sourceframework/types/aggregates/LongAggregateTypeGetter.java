/*
 * Supplies one shared getter per counting aggregate, each reporting LONG whatever its argument.
 * The public list is built once at class load from the two count function classes; each entry
 * stores its class so evaluableType can report which function it handles, while getType ignores
 * both the context and the expression.
 */
package com._1c.dmf.internal.sourceframework.types.aggregates;

import com._1c.dmf.internal.sourceframework.types.IAggregateTypeGetter;
import com._1c.dmf.internal.sourceframework.types.ITypeGetterContext;
import com._1c.dmf.source.ResultType.ResultClass;
import com._1c.dmf.source.SourceAggregateFunction;
import com._1c.dmf.source.aggregate.CountRowsSourceAggregateFunction;
import com._1c.dmf.source.aggregate.CountSourceAggregateFunction;
import com.google.common.collect.ImmutableList;

import java8.util.stream.RefStreams;

public final class LongAggregateTypeGetter<T extends SourceAggregateFunction> implements IAggregateTypeGetter<T> {
    /**
     * Holds exactly two getters, for CountSourceAggregateFunction and
     * CountRowsSourceAggregateFunction; the private constructor leaves this list as the only
     * source of instances.
     */
    public static final ImmutableList<LongAggregateTypeGetter<? extends SourceAggregateFunction>>
            LONG_AGGREGATE_TYPE_GETTERS = ImmutableList.copyOf(RefStreams.of(
            CountSourceAggregateFunction.class,
            CountRowsSourceAggregateFunction.class).map(LongAggregateTypeGetter::new).iterator());
    private final Class<T> clazz;

    private LongAggregateTypeGetter(final Class<T> clazz) {
        this.clazz = clazz;
    }


    @Override
    public ResultClass getType(final ITypeGetterContext context, final T expression) {
        // A count over an untyped or STRING column is still LONG, since the column is never typed
        // here.
        return ResultClass.LONG;
    }


    @Override
    public Class<T> evaluableType() {
        return this.clazz;
    }

}
