package com._1c.dmf.source;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: column names paired by position
 * with what defines each column (an expression, an aggregate, a class, ...).
 *
 * @param <T> what defines a column
 */
public final class OrderedColumns<T> {

    private final ImmutableList<SourceIdentifier> columnNames;
    private final ImmutableList<T> columnExpressions;

    OrderedColumns(List<? extends SourceIdentifier> columnNames, List<? extends T> columnExpressions) {
        this.columnNames = ImmutableList.copyOf(
                Preconditions.checkNotNull(columnNames, "columnNames must not be null"));
        this.columnExpressions = ImmutableList.copyOf(
                Preconditions.checkNotNull(columnExpressions, "columnExpressions must not be null"));
    }

    public ImmutableList<SourceIdentifier> getColumnNames() {
        return columnNames;
    }

    public ImmutableList<T> getColumnExpressions() {
        return columnExpressions;
    }

    /**
     * The number of columns (names).
     */
    public int size() {
        return columnNames.size();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof OrderedColumns)) {
            return false;
        }
        OrderedColumns<?> other = (OrderedColumns<?>) obj;
        return columnNames.equals(other.columnNames) && columnExpressions.equals(other.columnExpressions);
    }

    @Override
    public int hashCode() {
        return 31 * columnNames.hashCode() + columnExpressions.hashCode();
    }
}
