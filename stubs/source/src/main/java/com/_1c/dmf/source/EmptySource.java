package com._1c.dmf.source;

import com._1c.dmf.source.expression.ColumnSourceExpression;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: no rows, with the given columns.
 */
public final class EmptySource extends Source {

    private final ImmutableList<ColumnSourceExpression> columns;

    EmptySource(List<? extends ColumnSourceExpression> columns) {
        this.columns = ImmutableList.copyOf(Preconditions.checkNotNull(columns, "columns must not be null"));
    }

    public ImmutableList<ColumnSourceExpression> getColumns() {
        return columns;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        EmptySource other = (EmptySource) obj;
        return columns.equals(other.columns);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), columns);
    }
}
