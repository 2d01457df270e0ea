package com._1c.dmf.source.aggregate;

import com._1c.dmf.source.SourceAggregateFunction;
import com._1c.dmf.source.SourceExpression;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: SUM of a column.
 */
public final class SumSourceAggregateFunction extends SourceAggregateFunction {

    private final SourceExpression column;
    private final boolean distinct;

    SumSourceAggregateFunction(SourceExpression column, boolean distinct) {
        this.column = Preconditions.checkNotNull(column, "column must not be null");
        this.distinct = distinct;
    }

    public SourceExpression getColumn() {
        return column;
    }

    public boolean isDistinct() {
        return distinct;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        SumSourceAggregateFunction other = (SumSourceAggregateFunction) obj;
        return column.equals(other.column) && distinct == other.distinct;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), column, distinct);
    }
}
