package com._1c.dmf.source.aggregate;

import com._1c.dmf.source.SourceAggregateFunction;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: COUNT(*).
 */
public final class CountRowsSourceAggregateFunction extends SourceAggregateFunction {

    CountRowsSourceAggregateFunction() {
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass();
    }

    @Override
    public int hashCode() {
        return getClass().getName().hashCode();
    }
}
