/*
 * Turns an iterator of value arrays into a row set under one alias, with column names mapped to
 * array positions by their list order. Each next wraps the next array as a detached row, so live
 * and detached access return the same object. close does nothing.
 */
package com._1c.dmf.internal.sourceframework;

import static com._1c.dmf.internal.sourceframework.SourceFrameworkPreconditions.checkCurrentRow;
import static com.google.common.base.Preconditions.checkNotNull;

import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Iterator;
import java.util.List;

import java8.util.function.Functions;

public class ServerDataRowSet extends AbstractEntityWithColumns implements IRowSet {

    private final SourceIdentifier alias;
    private final ImmutableMap<SourceIdentifier, Integer> columns;
    private final Iterator<Object[]> data;

    private IRow currentRow;

    ServerDataRowSet(SourceIdentifier alias, List<SourceIdentifier> columns, Iterator<Object[]> data) {
        checkNotNull(alias, "alias must not be null");
        checkNotNull(columns, "columns must not be null");
        checkNotNull(data, "data must not be null");
        // Columns [A, B] become {A->0, B->1}. A repeated name makes the map builder's build throw.
        ImmutableMap.Builder<SourceIdentifier, Integer> columnsBuilder = ImmutableMap.builder();
        for (int i = 0; i < columns.size(); i++)
            columnsBuilder.put(columns.get(i), i);
        this.alias = alias;
        this.columns = columnsBuilder.build();
        this.data = data;
    }

    @Override
    public boolean next() {
        boolean next = data.hasNext();
        // After exhaustion the current row is null, which both getters check.
        currentRow = next ? new DetachedSourceRow(alias, columns, data.next()) : null;
        return next;
    }

    @Override
    public IRow getRow() {
        return getDetachedRow();
    }

    @Override
    public IRow getDetachedRow() {
        checkCurrentRow(currentRow);
        return currentRow;
    }

    @Override
    public void close() {}

    @Override
    protected ImmutableList<ColumnSourceExpression> computeColumns() {
        // Column descriptions come from the name-to-position map, with names used unchanged.
        return computeColumns(columns, alias, Functions.identity());
    }
}
