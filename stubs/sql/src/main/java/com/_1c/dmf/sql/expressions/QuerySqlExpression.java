package com._1c.dmf.sql.expressions;

import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlQuery;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: an expression over a sub-query: the
 * scalar sub-query itself, EXISTS, NOT EXISTS, or operand IN (sub-query).
 */
public final class QuerySqlExpression extends SqlExpression {

    /**
     * What is done with the sub-query.
     */
    public enum Kind {
        SCALAR, EXISTS, NOT_EXISTS, IN
    }

    private final Kind kind;
    @Nullable
    private final SqlExpression operand;
    private final SqlQuery query;

    QuerySqlExpression(Kind kind, @Nullable SqlExpression operand, SqlQuery query) {
        Preconditions.checkArgument((kind == Kind.IN) == (operand != null), "only IN has an operand");
        this.kind = kind;
        this.operand = operand;
        this.query = Preconditions.checkNotNull(query, "query must not be null");
    }

    public Kind getKind() {
        return kind;
    }

    /**
     * @return the operand of IN, null for the other kinds
     */
    @Nullable
    public SqlExpression getOperand() {
        return operand;
    }

    public SqlQuery getQuery() {
        return query;
    }

    /**
     * @return the same kind of expression over other parts
     */
    public QuerySqlExpression with(@Nullable SqlExpression operand, SqlQuery query) {
        return new QuerySqlExpression(kind, operand, query);
    }

    @Override
    protected Object[] parts() {
        return new Object[] { kind, operand, query };
    }
}
