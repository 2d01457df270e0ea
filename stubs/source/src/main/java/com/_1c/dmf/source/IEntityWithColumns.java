package com._1c.dmf.source;

import com._1c.dmf.source.expression.ColumnSourceExpression;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: something with columns (a row
 * or a row set).
 */
public interface IEntityWithColumns {

    /**
     * The aliases of the sources whose columns can be read.
     */
    ImmutableSet<SourceIdentifier> getPossibleSourceAliases();

    /**
     * The columns, in order.
     */
    ImmutableList<ColumnSourceExpression> getColumns();
}
