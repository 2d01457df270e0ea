package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.SqlExpression;
import com.google.common.collect.ImmutableList;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: the GROUP BY clause (empty for none).
 */
public final class GroupBy {

    private final ImmutableList<SqlExpression> expressions;

    GroupBy(Iterable<? extends SqlExpression> expressions) {
        this.expressions = ImmutableList.copyOf(expressions);
    }

    public ImmutableList<SqlExpression> getExpressions() {
        return expressions;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GroupBy && expressions.equals(((GroupBy) o).expressions);
    }

    @Override
    public int hashCode() {
        return expressions.hashCode();
    }
}
