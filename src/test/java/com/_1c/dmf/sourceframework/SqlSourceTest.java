/*
 * Builds SqlSource select statements over PostgreSQL tables and checks three things: rows come
 * back converted to the declared column classes, parameters bind constants of each class, and
 * parameters taking values from an outer row work both inside one query and across servers. The
 * static helpers select and col, and the id SECOND, are also imported by ProcessorSettingsTest.
 * The parameter test compares optimized with unoptimized execution and checks when optimization
 * folds everything into one SqlSource.
 */
package com._1c.dmf.sourceframework;

import static com._1c.dmf.source.expression.SourceExpressions.column;
import static com._1c.dmf.source.expression.SourceExpressions.constant;
import static com._1c.dmf.source.expression.SourceExpressions.exists;
import static com._1c.dmf.source.expression.SourceExpressions.in;
import static com._1c.dmf.source.expression.SourceExpressions.scalar;
import static com._1c.dmf.sourceframework.TestData.id;
import static com._1c.dmf.sourceframework.TestData.row;
import static com._1c.dmf.sourceframework.TestData.rows;
import static com._1c.dmf.sourceframework.TestData.sqlName;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com._1c.dmf.source.Source;
import com._1c.dmf.source.Sources;
import com._1c.dmf.source.SqlSource;
import com._1c.dmf.source.SqlSource.ParamInfo;
import com._1c.dmf.source.SqlSourceId;
import com._1c.dmf.source.aggregate.SourceAggregateFunctions;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.expressions.SqlExpressions;
import com._1c.dmf.sql.operators.ColumnAssignment;
import com._1c.dmf.sql.operators.SqlOperators;
import com._1c.dmf.sql.operators.TableReference;
import com._1c.dmf.sql.types.postgresql.PostgresqlTypes;
import com._1c.dmf.sqlframework.postgresql.PostgresqlSqlExecutor;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;

class SqlSourceTest {

    /**
     * The second server id; sources using it are run by whichever executor a processor maps to it.
     */
    static final SqlSourceId SECOND = SqlSourceId.of("second");

    /**
     * A SqlSource of {@code SELECT columns FROM table [WHERE where]}: {@code namesAndClasses}
     * alternates column names and their classes.
     */
    static SqlSource select(String alias, String table, SqlSourceId sqlSourceId, Object... namesAndClasses) {
        // Selects with no WHERE and no parameters.
        return select(alias, SqlOperators.table(sqlName(table)), null, ImmutableList.of(), sqlSourceId,
                namesAndClasses);
    }

    static SqlSource select(String alias, TableReference table, SqlExpression where, List<ParamInfo> params,
            SqlSourceId sqlSourceId, Object... namesAndClasses) {
        List<ColumnAssignment> selectList = new ArrayList<>();
        List<Class<?>> classes = new ArrayList<>();
        // Pairs are read two at a time. An odd count throws ArrayIndexOutOfBoundsException at the
        // class lookup, and a name that is not a String fails the cast.
        for (int i = 0; i < namesAndClasses.length; i += 2) {
            SqlIdentifier name = sqlName((String)namesAndClasses[i]);
            // Each column is selected from table under its own name, so result columns follow the
            // pair order and classes stays aligned with them.
            selectList.add(SqlOperators.assign(name, SqlExpressions.column(table, name)));
            classes.add((Class<?>)namesAndClasses[i + 1]);
        }
        // Wraps the statement in a SqlSource under alias, with the declared classes, params and
        // server id.
        return Sources.sqlSource(id(alias), SqlOperators.select(selectList, table, where, SqlOperators.groupBy(
                ImmutableList.of()), null, ImmutableList.of(), false, null, null), classes, params, sqlSourceId);
    }

    static ColumnSourceExpression col(String alias, String name) {
        return column(id(alias), id(name));
    }

    @Test
    void rowsComeBackTypedByColumnClassesAndParamsBindEveryClass() throws Exception {
        UUID uuid = UUID.fromString("123e4567-e89b-12d3-a456-426614174000");
        LocalDate date = LocalDate.of(2024, 2, 29);
        LocalDateTime dateTime = LocalDateTime.of(2024, 2, 29, 13, 45, 10);
        try (PostgresqlSqlExecutor executor = new PostgresqlSqlExecutor()) {
            // columns alternates names and column types, the layout TestData.createTable takes.
            List<Object> columns = ImmutableList.of("l", PostgresqlTypes.bigInteger(), "i", PostgresqlTypes.integer(),
                    "n", PostgresqlTypes.numeric(10, 3), "s", PostgresqlTypes.text(), "b", PostgresqlTypes.boolean_(),
                    "d", PostgresqlTypes.date(), "ts", PostgresqlTypes.timestamp(), "by", PostgresqlTypes.bytea(),
                    "u", PostgresqlTypes.bytea());
            // This is the first row; the second row differs in every column, so the WHERE below
            // can match only this one.
            Object[] values = { 5000000000L, 7, new BigDecimal("1.500"), "x", true, date, dateTime, new byte[] { 1, 2 },
                    com.e1c.g5rt.utils.common.Converter.uuidToBytes(uuid) };
            TestData.createTable(executor, "sql_source_values", columns, values,
                    new Object[] { 6000000000L, 8, new BigDecimal("2"), "y", false, date.plusDays(1),
                            dateTime.plusDays(1), new byte[] { 3 }, com.e1c.g5rt.utils.common.Converter.uuidToBytes(
                                    UUID.randomUUID()) });
            // WHERE l = :l AND i = :i AND ... : every parameter takes a constant of its class.
            TableReference table = SqlOperators.table(sqlName("sql_source_values"));
            // Values are aligned by position with the column names. Numeric 1.5 equals the stored
            // 1.500 in SQL, and u is passed as a UUID rather than as its bytes.
            Object[] paramValues = { 5000000000L, 7, new BigDecimal("1.5"), "x", true, date, dateTime,
                    new byte[] { 1, 2 }, uuid };
            SqlExpression where = null;
            List<ParamInfo> params = new ArrayList<>();
            for (int i = 0; i < paramValues.length; i++) {
                // columns holds names at even indexes, so 2 * i picks the name of the i-th column.
                SqlIdentifier name = sqlName((String)columns.get(2 * i));
                SqlExpression eq = SqlExpressions.eq(SqlExpressions.column(table, name), SqlExpressions.param(name));
                where = where == null ? eq : SqlExpressions.and(where, eq);
                // Each parameter is named after its column and bound to a constant of the value at
                // that position.
                params.add(Sources.paramInfo(name, constant(paramValues[i])));
            }
            Source source = select("v", table, where, params, SqlSourceId.defaultId(), "l", Long.class,
                    "i", Integer.class, "n", BigDecimal.class, "s", String.class, "b", Boolean.class, "d", LocalDate.class,
                    "ts", LocalDateTime.class, "by", byte[].class, "u", UUID.class);
            ISourceProcessor processor = new SourceProcessorFactory().create(executor);

            List<List<Object>> rows = rows(processor.execute(processor.optimize(source)));

            // Only the first inserted row satisfies every equality.
            assertEquals(1, rows.size());
            List<Object> row = rows.get(0);
            // byte[] has identity equals, so the bytea column is checked with assertArrayEquals
            // and left out of the list comparison below.
            assertArrayEquals(new byte[] { 1, 2 }, (byte[])row.get(7));
            // Index 8 is u, which must come back as the original UUID, not as bytes.
            assertEquals(row(5000000000L, 7, new BigDecimal("1.5"), "x", true, date, dateTime, uuid),
                    row(row.get(0), row.get(1), row.get(2), row.get(3), row.get(4), row.get(5), row.get(6), row.get(8)));
        }
    }

    @Test
    void paramsTakeTheirValuesFromTheOuterRow() throws Exception {
        // Tables are created only through executor; second is the executor the processor uses for
        // SECOND.
        try (PostgresqlSqlExecutor executor = new PostgresqlSqlExecutor();
                PostgresqlSqlExecutor second = new PostgresqlSqlExecutor()) {
            TestData.createTable(executor, "sql_source_goods",
                    ImmutableList.of("id", PostgresqlTypes.bigInteger(), "name", PostgresqlTypes.text()),
                    new Object[] { 1L, "tea" }, new Object[] { 2L, "milk" }, new Object[] { 3L, "bread" });
            // Sales: good 1 is sold twice (qty 2 and 3), good 3 once (qty 1), and good 2 never.
            TestData.createTable(executor, "sql_source_sales",
                    ImmutableList.of("good", PostgresqlTypes.bigInteger(), "qty", PostgresqlTypes.integer()),
                    new Object[] { 1L, 2 }, new Object[] { 1L, 3 }, new Object[] { 3L, 1 });
            ISourceProcessor processor = new SourceProcessorFactory().create(
                    ImmutableMap.of(SqlSourceId.defaultId(), executor, SECOND, second));
            Source goods = select("g", "sql_source_goods", SqlSourceId.defaultId(), "id", Long.class, "name",
                    String.class);
            // The sales of one good: SELECT qty FROM sales WHERE good = :good, :good being g.id of the outer row;
            // on the same server as the goods (one query) and on another one (a query per outer row).
            for (SqlSourceId salesId : ImmutableList.of(SqlSourceId.defaultId(), SECOND)) {
                // Runs twice, once with sales on the goods' server and once on SECOND.
                TableReference sales = SqlOperators.table(sqlName("sql_source_sales"));
                // :good is bound to g.id, a column of the outer goods row, so the subquery is
                // evaluated for each good.
                Source salesOfGood = select("s", sales, SqlExpressions.eq(SqlExpressions.column(sales, sqlName("good")),
                        SqlExpressions.param(sqlName("good"))), ImmutableList.of(Sources.paramInfo(sqlName("good"),
                                col("g", "id"))), salesId, "qty", Integer.class);
                // sold keeps goods with at least one sale: tea (id 1) and bread (id 3).
                Source sold = Sources.projectionSource(id("p"), Sources.filteredSource(goods, exists(salesOfGood)),
                        Sources.orderedColumns(Sources.columns("name"), ImmutableList.of(col("g", "name"))));
                // soldByThree keeps goods with some sale of qty 3: only tea, whose sales are 2 and
                // 3.
                Source soldByThree = Sources.projectionSource(id("p"),
                        Sources.filteredSource(goods, in(constant(3), salesOfGood)),
                        Sources.orderedColumns(Sources.columns("name"), ImmutableList.of(col("g", "name"))));
                // total adds, per good, a scalar subquery summing qty with no grouping columns, so
                // each good gets one sum: tea 2 + 3 = 5, bread 1, and milk, which has no sales,
                // null.
                Source total = Sources.projectionSource(id("p"), goods, Sources.orderedColumns(
                        Sources.columns("name", "total"), ImmutableList.of(col("g", "name"), scalar(Sources.groupBySource(
                                id("t"), salesOfGood, Sources.orderedColumns(Sources.columns("total"),
                                        ImmutableList.of(SourceAggregateFunctions.sum(col("s", "qty")))),
                                Sources.orderedColumns(ImmutableList.of(), ImmutableList.of()))))));

                for (Source source : ImmutableList.of(sold, soldByThree, total)) {
                    Source optimized = processor.optimize(source);
                    // Optimization must not change the rows.
                    assertEquals(rows(processor.execute(source)), rows(processor.execute(optimized)));
                    // Optimization folds the whole source into one SqlSource exactly when sales
                    // sit on the default server with the goods; with sales on SECOND it must not.
                    assertEquals(salesId.equals(SqlSourceId.defaultId()), optimized instanceof SqlSource);
                }
                assertEquals(ImmutableList.of(row("tea"), row("bread")), rows(processor.execute(sold)));
                assertEquals(ImmutableList.of(row("tea")), rows(processor.execute(soldByThree)));
                // The sum comes back as a Long (5L), though qty is declared as Integer.
                assertEquals(ImmutableList.of(row("tea", 5L), row("milk", null), row("bread", 1L)),
                        rows(processor.execute(total)));
            }
        }
    }
}
