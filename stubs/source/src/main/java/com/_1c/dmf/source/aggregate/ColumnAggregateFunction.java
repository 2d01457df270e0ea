package com._1c.dmf.source.aggregate;

import com._1c.dmf.source.SourceAggregateFunction;
import com._1c.dmf.source.SourceExpression;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: an aggregate of a column, over its
 * distinct values or all of them; equal when of the same class over equal columns.
 */
abstract class ColumnAggregateFunction extends SourceAggregateFunction {

    private final SourceExpression column;
    final boolean distinct;

    ColumnAggregateFunction(SourceExpression column, boolean distinct) {
        this.column = Preconditions.checkNotNull(column, "column must not be null");
        this.distinct = distinct;
    }

    public SourceExpression getColumn() {
        return column;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        ColumnAggregateFunction other = (ColumnAggregateFunction) obj;
        return column.equals(other.column) && distinct == other.distinct;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), column, distinct);
    }
}
