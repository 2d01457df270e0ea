package com._1c.dmf.sql.expressions;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlType;
import com._1c.dmf.sql.SupportedDatabases;
import com.google.common.base.Preconditions;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: CAST(operand AS type).
 */
@SupportedDatabases({ DatabaseType.MS_SQL_SERVER, DatabaseType.POSTGRESQL, DatabaseType.SQLITE, DatabaseType.DBENG8,
        DatabaseType.H2 })
public final class CastSqlExpression extends SqlExpression {

    private final SqlExpression operand;
    private final SqlType type;

    CastSqlExpression(SqlExpression operand, SqlType type) {
        this.operand = Preconditions.checkNotNull(operand, "operand must not be null");
        this.type = Preconditions.checkNotNull(type, "type must not be null");
    }

    public SqlExpression getOperand() {
        return operand;
    }

    public SqlType getType() {
        return type;
    }

    @Override
    protected Object[] parts() {
        return new Object[] { operand, type };
    }
}
