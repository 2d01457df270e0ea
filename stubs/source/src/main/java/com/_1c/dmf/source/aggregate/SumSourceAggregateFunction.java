package com._1c.dmf.source.aggregate;

import com._1c.dmf.source.SourceExpression;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: SUM of a column.
 */
public final class SumSourceAggregateFunction extends ColumnAggregateFunction {

    SumSourceAggregateFunction(SourceExpression column, boolean distinct) {
        super(column, distinct);
    }

    public boolean isDistinct() {
        return distinct;
    }
}
