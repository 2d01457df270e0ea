package com._1c.dmf.source.aggregate;

import com._1c.dmf.source.SourceExpression;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: MIN of a column.
 */
public final class MinSourceAggregateFunction extends ColumnAggregateFunction {

    MinSourceAggregateFunction(SourceExpression column) {
        super(column, false);
    }
}
