package com._1c.dmf.source.aggregate;

import com._1c.dmf.source.SourceExpression;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: AVG of a column.
 */
public final class AvgSourceAggregateFunction extends ColumnAggregateFunction {

    AvgSourceAggregateFunction(SourceExpression column, boolean distinct) {
        super(column, distinct);
    }

    public boolean isDistinct() {
        return distinct;
    }
}
