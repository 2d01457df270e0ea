/*
 * Turns plain strings into source and SQL identifiers, and builds PostgreSQL tables by executing
 * SQL operator trees: a drop, a create, then one insert per row. It also turns row sets into lists
 * of lists, so assertEquals can compare them with lists made by row.
 */
package com._1c.dmf.sourceframework;

import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlType;
import com._1c.dmf.sql.expressions.SqlExpressions;
import com._1c.dmf.sql.operators.Column;
import com._1c.dmf.sql.operators.SqlOperators;
import com._1c.dmf.sql.operators.TableDescription;
import com._1c.dmf.sqlframework.ISqlExecutor;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the tests share: names, PostgreSQL tables made with the SQL tree, and rows read back.
 */
final class TestData {

    private TestData() {
    }

    static SourceIdentifier id(String name) {
        return SourceIdentifier.sourceName(name);
    }

    static SqlIdentifier sqlName(String name) {
        return SqlIdentifier.name(name);
    }

    /**
     * (Re)creates a table of this database: {@code columns} alternates column names and their
     * {@link SqlType}s; each row holds one value per column.
     */
    static void createTable(ISqlExecutor executor, String name, List<Object> columns, Object[]... rows) {
        // The one description serves the drop, the create and every insert.
        TableDescription table = SqlOperators.tableDescription(null, sqlName(name), false);
        // Dropping first lets a test rerun against a database that still holds the table from an
        // earlier run.
        executor.execute(SqlOperators.dropTable(table, true));
        ImmutableList.Builder<Column> definitions = ImmutableList.builder();
        ImmutableList.Builder<SqlIdentifier> names = ImmutableList.builder();
        List<SqlType> types = new ArrayList<>();
        // Steps by two over name/type pairs: for ("name", text, "price", numeric(10, 2)), i is 0
        // and then 2. An odd-length list fails on get(i + 1), and an element of the wrong type
        // fails the cast.
        for (int i = 0; i < columns.size(); i += 2) {
            SqlIdentifier column = sqlName((String)columns.get(i));
            SqlType type = (SqlType)columns.get(i + 1);
            names.add(column);
            types.add(type);
            definitions.add(SqlOperators.column(column, SqlOperators.columnDefinition(type, true)));
        }
        executor.execute(SqlOperators.createTable(table, definitions.build(), ImmutableList.of(), false));
        for (Object[] row : rows) {
            ImmutableList.Builder<com._1c.dmf.sql.SqlExpression> values = ImmutableList.builder();
            // Each value takes the type of the column at its position; a row longer than the
            // column list fails on types.get(i).
            for (int i = 0; i < row.length; i++) {
                values.add(SqlExpressions.constant(types.get(i), row[i]));
            }
            executor.execute(SqlOperators.insert(table, names.build(), values.build()));
        }
    }

    /**
     * Reads every row of the set, each as the list of its values by position, and closes the set.
     */
    static List<List<Object>> rows(IRowSet rowSet) throws Exception {
        // The row set is closed even when reading throws.
        try (IRowSet rows = rowSet) {
            List<List<Object>> result = new ArrayList<>();
            while (rows.next()) {
                IRow row = rows.getRow();
                Object[] values = new Object[rows.getColumns().size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = row.getObject(i);
                }
                // Lists from Arrays.asList compare element by element, so these results equal the
                // lists built by row.
                result.add(Arrays.asList(values));
            }
            return result;
        }
    }

    static List<Object> row(Object... values) {
        return Arrays.asList(values);
    }
}
