package com._1c.dmf.sqlframework.postgresql;

import com._1c.dmf.sql.ISqlRowSet;
import com.e1c.annotations.Nullable;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Stand-in for the module com._1c.dmf.sqlframework, which can't be had: the rows of a query run by
 * {@link PostgresqlSqlExecutor}; closing it closes its statement.
 */
final class PostgresqlSqlRowSet implements ISqlRowSet {

    private final PreparedStatement statement;
    private final ResultSet resultSet;
    private final String[] typeNames;

    PostgresqlSqlRowSet(PreparedStatement statement, ResultSet resultSet) throws SQLException {
        this.statement = statement;
        this.resultSet = resultSet;
        ResultSetMetaData metaData = resultSet.getMetaData();
        typeNames = new String[metaData.getColumnCount()];
        for (int i = 0; i < typeNames.length; i++) {
            typeNames[i] = metaData.getColumnTypeName(i + 1);
        }
    }

    @Override
    public boolean next() {
        try {
            return resultSet.next();
        } catch (SQLException e) {
            throw new IllegalStateException("Can't read the next row: " + e.getMessage(), e);
        }
    }

    @Override
    @Nullable
    public <T> T getObject(int index, Class<T> clazz) {
        try {
            return JdbcValues.read(resultSet, index, typeNames[index - 1], clazz);
        } catch (SQLException e) {
            throw new IllegalStateException("Can't read column " + index + ": " + e.getMessage(), e);
        }
    }

    @Override
    public void close() {
        try {
            statement.close();
        } catch (SQLException e) {
            throw new IllegalStateException("Can't close the rows: " + e.getMessage(), e);
        }
    }
}
