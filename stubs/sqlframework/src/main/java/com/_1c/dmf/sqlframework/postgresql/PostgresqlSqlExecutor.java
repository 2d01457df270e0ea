/*
 * Renders each SqlOperator with PostgresqlSqlRenderer into SQL text plus a list of values. It then
 * prepares that text on the one shared connection and binds the values in order through
 * JdbcValues. Any SQLException is wrapped, together with the failing SQL text, in an
 * IllegalStateException. A query hands the still-open PreparedStatement and its ResultSet to
 * PostgresqlSqlRowSet.
 */
package com._1c.dmf.sqlframework.postgresql;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.sql.DmlOperator;
import com._1c.dmf.sql.ISqlRowSet;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlOperator;
import com._1c.dmf.sql.SqlQuery;
import com._1c.dmf.sql.expressions.ConstantSqlExpression;
import com._1c.dmf.sqlframework.CursorUsage;
import com._1c.dmf.sqlframework.IDbmsVersion;
import com._1c.dmf.sqlframework.ISqlExecutor;
import com.e1c.annotations.Nullable;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the module com._1c.dmf.sqlframework, which can't be had: runs the SQL tree on
 * PostgreSQL over one JDBC connection (a session, so its temporary tables live until {@link #close()}).
 * Every constant and parameter goes to the server as a JDBC parameter; rows are read as the classes
 * asked for (threetenbp dates and times, BigDecimal, Long, Integer, Double, String, Boolean, byte[],
 * UUID). Statements run in auto-commit mode; all rows of a query are read at once, whatever the
 * {@link CursorUsage}.
 */
public final class PostgresqlSqlExecutor implements ISqlExecutor, AutoCloseable {

    public static final String URL_VARIABLE = "SOURCEFRAMEWORK_PG_URL";
    public static final String USER_VARIABLE = "SOURCEFRAMEWORK_PG_USER";
    public static final String PASSWORD_VARIABLE = "SOURCEFRAMEWORK_PG_PASSWORD";

    private final Connection connection;

    /**
     * Connects with the settings of the environment variables {@value #URL_VARIABLE} (by default
     * jdbc:postgresql://localhost:5432/sourceframework), {@value #USER_VARIABLE} and
     * {@value #PASSWORD_VARIABLE} (both sourceframework by default).
     */
    public PostgresqlSqlExecutor() {
        this(setting(URL_VARIABLE, "jdbc:postgresql://localhost:5432/sourceframework"),
                setting(USER_VARIABLE, "sourceframework"), setting(PASSWORD_VARIABLE, "sourceframework"));
    }

    public PostgresqlSqlExecutor(String url, String user, String password) {
        Preconditions.checkNotNull(url, "url must not be null");
        Properties properties = new Properties();
        properties.setProperty("user", Preconditions.checkNotNull(user, "user must not be null"));
        properties.setProperty("password", Preconditions.checkNotNull(password, "password must not be null"));
        try {
            connection = new org.postgresql.Driver().connect(url, properties);
        } catch (SQLException e) {
            throw new IllegalStateException("Can't connect to " + url + ": " + e.getMessage(), e);
        }
        // JDBC Driver.connect returns null instead of throwing when the URL is not one the driver
        // accepts; this check turns that into an IllegalArgumentException.
        Preconditions.checkArgument(connection != null, "Not a PostgreSQL JDBC URL: %s", url);
    }

    private static String setting(String variable, String defaultValue) {
        return MoreObjects.firstNonNull(System.getenv(variable), defaultValue);
    }

    @Override
    public void execute(SqlOperator sqlOperator) {
        PostgresqlSqlRenderer.Statement statement = PostgresqlSqlRenderer.render(sqlOperator, ImmutableMap.of());
        try (PreparedStatement prepared = prepare(statement)) {
            prepared.execute();
        } catch (SQLException e) {
            throw failure(statement, e);
        }
    }

    /**
     * Runs the statements in order; neighbouring statements of the same text go as one JDBC batch.
     */
    @Override
    public void executeBatch(List<SqlOperator> sqlOperators) {
        List<PostgresqlSqlRenderer.Statement> group = new ArrayList<>();
        for (SqlOperator operator : sqlOperators) {
            PostgresqlSqlRenderer.Statement statement = PostgresqlSqlRenderer.render(operator, ImmutableMap.of());
            // Only consecutive statements with equal text share a batch, so the order is kept:
            // texts A, A, B, A run as batch [A, A], then B alone, then A alone.
            if (!group.isEmpty() && !group.get(0).sql.equals(statement.sql)) {
                executeGroup(group);
                group.clear();
            }
            group.add(statement);
        }
        if (!group.isEmpty()) {
            executeGroup(group);
        }
    }

    private void executeGroup(List<PostgresqlSqlRenderer.Statement> group) {
        if (group.size() == 1) {
            try (PreparedStatement prepared = prepare(group.get(0))) {
                prepared.execute();
            } catch (SQLException e) {
                throw failure(group.get(0), e);
            }
            return;
        }
        try (PreparedStatement prepared = connection.prepareStatement(group.get(0).sql)) {
            for (PostgresqlSqlRenderer.Statement statement : group) {
                bind(prepared, statement);
                prepared.addBatch();
            }
            prepared.executeBatch();
        } catch (SQLException e) {
            throw failure(group.get(0), e);
        }
    }

    @Override
    public int update(DmlOperator dmlOperator) {
        PostgresqlSqlRenderer.Statement statement = PostgresqlSqlRenderer.render(dmlOperator, ImmutableMap.of());
        try (PreparedStatement prepared = prepare(statement)) {
            return prepared.executeUpdate();
        } catch (SQLException e) {
            throw failure(statement, e);
        }
    }

    @Override
    public ISqlRowSet executeQuery(SqlOperator sqlQuery, Map<SqlIdentifier, ConstantSqlExpression> paramsMap,
            CursorUsage cursorUsage) {
        Preconditions.checkArgument(sqlQuery instanceof SqlQuery, "Not a query: %s", sqlQuery);
        PostgresqlSqlRenderer.Statement statement = PostgresqlSqlRenderer.render(sqlQuery, paramsMap);
        PreparedStatement prepared = null;
        try {
            prepared = prepare(statement);
            return new PostgresqlSqlRowSet(prepared, prepared.executeQuery());
        } catch (SQLException e) {
            // prepared is still null if preparing itself failed; if the failure came later, the
            // statement is closed here because no row set will own it.
            try {
                if (prepared != null) {
                    prepared.close();
                }
            } catch (SQLException closing) {
                e.addSuppressed(closing);
            }
            throw failure(statement, e);
        }
    }

    @Override
    public ISqlRowSet executeQuery(SqlOperator sqlQuery, Map<SqlIdentifier, ConstantSqlExpression> paramsMap) {
        return executeQuery(sqlQuery, paramsMap, CursorUsage.DEFAULT);
    }

    @Override
    public ISqlRowSet executeQuery(SqlOperator sqlQuery) {
        return executeQuery(sqlQuery, ImmutableMap.of(), CursorUsage.DEFAULT);
    }

    @Override
    public ISqlRowSet executeQuery(SqlOperator sqlQuery, CursorUsage cursorUsage) {
        return executeQuery(sqlQuery, ImmutableMap.of(), cursorUsage);
    }

    @Override
    public DatabaseType getDatabaseType() {
        return DatabaseType.POSTGRESQL;
    }

    /**
     * @return null: no SQL written for PostgreSQL depends on its version
     */
    @Override
    @Nullable
    public IDbmsVersion getDbmsVersion() {
        return null;
    }

    /**
     * Closes the connection, which drops the temporary tables of its session.
     */
    @Override
    public void close() {
        try {
            connection.close();
        } catch (SQLException e) {
            throw new IllegalStateException("Can't close the connection: " + e.getMessage(), e);
        }
    }

    private PreparedStatement prepare(PostgresqlSqlRenderer.Statement statement) throws SQLException {
        PreparedStatement prepared = connection.prepareStatement(statement.sql);
        try {
            bind(prepared, statement);
        } catch (SQLException | RuntimeException e) {
            prepared.close();
            throw e;
        }
        return prepared;
    }

    private static void bind(PreparedStatement prepared, PostgresqlSqlRenderer.Statement statement)
            throws SQLException {
        for (int i = 0; i < statement.values.size(); i++) {
            JdbcValues.bind(prepared, i + 1, statement.values.get(i));
        }
    }

    private static IllegalStateException failure(PostgresqlSqlRenderer.Statement statement, SQLException e) {
        return new IllegalStateException("PostgreSQL failed (" + e.getMessage() + ") on: " + statement.sql, e);
    }
}
