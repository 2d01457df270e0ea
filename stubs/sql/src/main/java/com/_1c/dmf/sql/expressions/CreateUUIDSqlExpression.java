package com._1c.dmf.sql.expressions;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.sql.SupportedDatabases;
import com.google.common.collect.ImmutableList;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: a new random UUID, as its 16 bytes.
 */
@SupportedDatabases({ DatabaseType.MS_SQL_SERVER, DatabaseType.POSTGRESQL, DatabaseType.H2 })
public final class CreateUUIDSqlExpression extends OperationSqlExpression {

    CreateUUIDSqlExpression() {
        super(Operation.CREATE_UUID, null, ImmutableList.of());
    }
}
