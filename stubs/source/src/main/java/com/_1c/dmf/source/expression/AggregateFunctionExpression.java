package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceAggregateFunction;
import com._1c.dmf.source.SourceExpression;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: the value of an aggregate
 * function.
 */
public final class AggregateFunctionExpression extends SourceExpression {

    private final SourceAggregateFunction aggregateFunction;

    AggregateFunctionExpression(SourceAggregateFunction aggregateFunction) {
        this.aggregateFunction = Preconditions.checkNotNull(aggregateFunction, "aggregateFunction must not be null");
    }

    public SourceAggregateFunction getAggregateFunction() {
        return aggregateFunction;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        AggregateFunctionExpression other = (AggregateFunctionExpression) obj;
        return aggregateFunction.equals(other.aggregateFunction);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), aggregateFunction);
    }
}
