package com._1c.dmf.source;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: an aggregate function over the
 * rows of a group. Concrete functions are immutable values built by
 * {@link com._1c.dmf.source.aggregate.SourceAggregateFunctions}.
 */
public abstract class SourceAggregateFunction {

    protected SourceAggregateFunction() {
    }
}
