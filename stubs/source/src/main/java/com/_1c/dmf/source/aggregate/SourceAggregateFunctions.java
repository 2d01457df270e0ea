package com._1c.dmf.source.aggregate;

import com._1c.dmf.source.SourceExpression;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: factories of aggregate
 * functions. Arguments must not be null.
 */
public final class SourceAggregateFunctions {

    private SourceAggregateFunctions() {
    }

    public static AvgSourceAggregateFunction avg(SourceExpression column, boolean distinct) {
        return new AvgSourceAggregateFunction(column, distinct);
    }

    public static CountSourceAggregateFunction count(SourceExpression column, boolean distinct) {
        return new CountSourceAggregateFunction(column, distinct);
    }

    public static CountRowsSourceAggregateFunction countRows() {
        return new CountRowsSourceAggregateFunction();
    }

    public static MinSourceAggregateFunction min(SourceExpression column) {
        return new MinSourceAggregateFunction(column);
    }

    public static MaxSourceAggregateFunction max(SourceExpression column) {
        return new MaxSourceAggregateFunction(column);
    }

    /**
     * SUM of all values (not distinct).
     */
    public static SumSourceAggregateFunction sum(SourceExpression column) {
        return sum(column, false);
    }

    public static SumSourceAggregateFunction sum(SourceExpression column, boolean distinct) {
        return new SumSourceAggregateFunction(column, distinct);
    }
}
