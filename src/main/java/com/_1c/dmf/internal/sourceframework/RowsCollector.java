/*
 * Reads a row set ahead to learn the distinct values of one column, saving every row it consumes
 * in mixed storage so that none are lost. getColumnValues does the reading and gives up once more
 * than 1000 distinct values are seen. getRowSet then yields a row set that replays the saved rows
 * first and then continues with the rows the source has not produced yet, so consumers see the
 * whole sequence either way.
 */
package com._1c.dmf.internal.sourceframework;

import static com.google.common.base.Preconditions.checkNotNull;

import com._1c.dmf.common.ComparableBytes;
import com._1c.dmf.common.collect.IDataSerializer;
import com._1c.dmf.common.collect.MixedStorage;
import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com.e1c.annotations.Nullable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

final class RowsCollector {

    private final IRowSet rowSet;
    private final ColumnSourceExpression column;
    private final MixedStorage<IRow> savedRows;

    /**
     * Limit on distinct values. The set is sized for one more, since the value that breaks the
     * limit is added before the check.
     */
    private static final int MAX_COLUMN_VALUES_SIZE = 1000;

    RowsCollector(IRowSet rowSet, ColumnSourceExpression column, IDataSerializer<IRow> dataSerializer) {
        checkNotNull(rowSet, "rowSet must not be null");
        checkNotNull(column, "column must not be null");
        this.rowSet = rowSet;
        this.column = column;
        this.savedRows = new MixedStorage<>(dataSerializer);
    }

    /**
     * Returns the distinct values of the column, or {@code null} if there are too many of them.
     */
    @Nullable
    public Collection<Object> getColumnValues() {
        Set<Object> keys = Sets.newHashSetWithExpectedSize(MAX_COLUMN_VALUES_SIZE + 1);
        int elementsAdded = 0;
        boolean success = true;
        while (rowSet.next()) {
            IRow row = rowSet.getDetachedRow();
            // Saved before the key is inspected, so the row that breaks the limit is replayed too.
            savedRows.add(row);
            Object key = row.getObject(column.getSourceAlias(), column.getColumnName());
            if (key instanceof byte[])
                key = new ComparableBytes((byte[])key);
            if (keys.add(key)) {
                elementsAdded++;
                // With 1000 distinct values the result is returned. The 1001st distinct value sets
                // elementsAdded to 1001 and stops reading, leaving the rest of the source unread.
                if (elementsAdded > MAX_COLUMN_VALUES_SIZE) {
                    success = false;
                    break;
                }
            }
        }
        if (success) {
            return StreamSupport.stream(keys)
                .map(x -> (x instanceof ComparableBytes) ? ((ComparableBytes)x).getData() : x)
                .collect(Collectors.toList());
        } else {
            return null;
        }
    }

    public IRowSet getRowSet() {
        return new RowSet();
    }

    private final class RowSet implements IRowSet {

        private Iterator<IRow> rows;
        private IRow currentRow;

        private RowSet() {
            rows = savedRows.iterator();
            currentRow = null;
        }

        @Override
        public boolean next() {
            // rows is dropped once exhausted, so later calls go straight to the source row set.
            if (rows != null) {
                if (rows.hasNext()) {
                    currentRow = rows.next();
                    return true;
                } else {
                    rows = null;
                    currentRow = null;
                }
            }
            return rowSet.next();
        }

        @Override
        public IRow getRow() {
            // Saved rows are already detached, so both getters return the same object for them.
            return (currentRow != null) ? currentRow : rowSet.getRow();
        }

        @Override
        public IRow getDetachedRow() {
            return (currentRow != null) ? currentRow : rowSet.getDetachedRow();
        }

        @Override
        public void close() {
            try {
                // The source row set is closed even if releasing the saved rows fails.
                savedRows.close();
            } finally {
                rowSet.close();
            }
        }

        @Override
        public ImmutableSet<SourceIdentifier> getPossibleSourceAliases() {
            return rowSet.getPossibleSourceAliases();
        }

        @Override
        public ImmutableList<ColumnSourceExpression> getColumns() {
            return rowSet.getColumns();
        }
    }
}
