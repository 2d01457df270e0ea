package com._1c.dmf.source.aggregate;

import com._1c.dmf.source.SourceExpression;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: MAX of a column.
 */
public final class MaxSourceAggregateFunction extends ColumnAggregateFunction {

    MaxSourceAggregateFunction(SourceExpression column) {
        super(column, false);
    }
}
