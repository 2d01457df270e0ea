package com._1c.dmf.source.aggregate;

import com._1c.dmf.source.SourceAggregateFunction;
import com._1c.dmf.source.SourceExpression;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: MIN of a column.
 */
public final class MinSourceAggregateFunction extends SourceAggregateFunction {

    private final SourceExpression column;

    MinSourceAggregateFunction(SourceExpression column) {
        this.column = Preconditions.checkNotNull(column, "column must not be null");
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
        MinSourceAggregateFunction other = (MinSourceAggregateFunction) obj;
        return column.equals(other.column);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), column);
    }
}
