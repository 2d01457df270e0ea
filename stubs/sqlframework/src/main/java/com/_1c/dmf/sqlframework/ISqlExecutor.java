package com._1c.dmf.sqlframework;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.sql.DmlOperator;
import com._1c.dmf.sql.ISqlRowSet;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlOperator;
import com._1c.dmf.sql.expressions.ConstantSqlExpression;
import com.e1c.annotations.Nullable;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the module com._1c.dmf.sqlframework, which can't be had: runs statements of the SQL
 * tree on one database.
 */
public interface ISqlExecutor {

    /**
     * Runs a statement that gives no rows (or whose rows are not read).
     */
    void execute(SqlOperator sqlOperator);

    /**
     * Runs the statements in order.
     */
    void executeBatch(List<SqlOperator> sqlOperators);

    /**
     * @return the number of rows changed
     */
    int update(DmlOperator dmlOperator);

    /**
     * @param paramsMap
     *            the values of the parameters of the query, by name
     * @return the rows; the caller closes them
     */
    ISqlRowSet executeQuery(SqlOperator sqlQuery, Map<SqlIdentifier, ConstantSqlExpression> paramsMap,
            CursorUsage cursorUsage);

    ISqlRowSet executeQuery(SqlOperator sqlQuery, Map<SqlIdentifier, ConstantSqlExpression> paramsMap);

    ISqlRowSet executeQuery(SqlOperator sqlQuery);

    ISqlRowSet executeQuery(SqlOperator sqlQuery, CursorUsage cursorUsage);

    DatabaseType getDatabaseType();

    /**
     * @return the server version, or null when no SQL depends on it
     */
    @Nullable
    IDbmsVersion getDbmsVersion();
}
