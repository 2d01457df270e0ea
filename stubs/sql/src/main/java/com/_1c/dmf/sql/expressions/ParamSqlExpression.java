package com._1c.dmf.sql.expressions;

import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com.google.common.base.Preconditions;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: a named parameter whose value is
 * given when the query runs.
 */
public final class ParamSqlExpression extends SqlExpression {

    private final SqlIdentifier name;

    ParamSqlExpression(SqlIdentifier name) {
        this.name = Preconditions.checkNotNull(name, "name must not be null");
    }

    public SqlIdentifier getName() {
        return name;
    }

    @Override
    protected Object[] parts() {
        return new Object[] { name };
    }
}
