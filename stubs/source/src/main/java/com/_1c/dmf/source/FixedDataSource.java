package com._1c.dmf.source;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: fixed rows; each row holds the
 * values of the columns in order.
 */
public final class FixedDataSource extends AliasedSource {

    private final ImmutableList<SourceIdentifier> columns;
    private final ImmutableList<Object[]> data;

    FixedDataSource(SourceIdentifier alias, List<? extends SourceIdentifier> columns, List<Object[]> data) {
        super(alias);
        this.columns = ImmutableList.copyOf(Preconditions.checkNotNull(columns, "columns must not be null"));
        this.data = ImmutableList.copyOf(Preconditions.checkNotNull(data, "data must not be null"));
    }

    public ImmutableList<SourceIdentifier> getColumns() {
        return columns;
    }

    public ImmutableList<Object[]> getData() {
        return data;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        FixedDataSource other = (FixedDataSource) obj;
        return getAlias().equals(other.getAlias()) && columns.equals(other.columns) && rowsEqual(data, other.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), getAlias(), columns, rowsHashCode(data));
    }

    private static boolean rowsEqual(List<Object[]> left, List<Object[]> right) {
        if (left.size() != right.size()) {
            return false;
        }
        for (int i = 0; i < left.size(); i++) {
            if (!Arrays.deepEquals(left.get(i), right.get(i))) {
                return false;
            }
        }
        return true;
    }

    private static int rowsHashCode(List<Object[]> rows) {
        int result = 1;
        for (Object[] row : rows) {
            result = 31 * result + Arrays.deepHashCode(row);
        }
        return result;
    }
}
