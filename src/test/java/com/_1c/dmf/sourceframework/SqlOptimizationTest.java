/*
 * Checks that the source processor's optimizer turns trees of sources into queries on the SQL
 * servers they read from, without changing their rows. Both tests fill two small tables through
 * createTables, build source trees with the static helpers, and pass each tree to optimize and
 * then execute. The first test keeps every tree on one server. It expects optimize to return a
 * single SqlSource whose rows match both a hand-computed list and the rows of the unoptimized
 * tree. The second reads from two servers and expects the optimized tree to keep sources of both
 * while the join across them still yields the right rows.
 */
package com._1c.dmf.sourceframework;

import static com._1c.dmf.source.expression.SourceExpressions.and;
import static com._1c.dmf.source.expression.SourceExpressions.atTimeZone;
import static com._1c.dmf.source.expression.SourceExpressions.constant;
import static com._1c.dmf.source.expression.SourceExpressions.dateAdd;
import static com._1c.dmf.source.expression.SourceExpressions.dateDiff;
import static com._1c.dmf.source.expression.SourceExpressions.eq;
import static com._1c.dmf.source.expression.SourceExpressions.exists;
import static com._1c.dmf.source.expression.SourceExpressions.gt;
import static com._1c.dmf.source.expression.SourceExpressions.lt;
import static com._1c.dmf.source.expression.SourceExpressions.multiply;
import static com._1c.dmf.source.expression.SourceExpressions.truncate;
import static com._1c.dmf.sourceframework.SqlSourceTest.SECOND;
import static com._1c.dmf.sourceframework.SqlSourceTest.col;
import static com._1c.dmf.sourceframework.SqlSourceTest.select;
import static com._1c.dmf.sourceframework.TestData.id;
import static com._1c.dmf.sourceframework.TestData.row;
import static com._1c.dmf.sourceframework.TestData.rows;
import static com._1c.dmf.sourceframework.TestData.sqlName;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com._1c.dmf.internal.sourceframework.optimizers.SourceByAliasCollector;
import com._1c.dmf.source.JoinedSources.JoinType;
import com._1c.dmf.source.OrderedSource.Order;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.Sources;
import com._1c.dmf.source.SqlSource;
import com._1c.dmf.source.SqlSourceId;
import com._1c.dmf.source.TableSource;
import com._1c.dmf.source.aggregate.SourceAggregateFunctions;
import com._1c.dmf.source.expression.BooleanSourceExpression;
import com._1c.dmf.sql.types.postgresql.PostgresqlTypes;
import com._1c.dmf.sqlframework.postgresql.PostgresqlSqlExecutor;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.temporal.ChronoField;

class SqlOptimizationTest {

    /**
     * Creates both tables through the given executor and fills them with the fixed rows that every
     * expected result below is computed from. Goods 2 and 4 have no sales, and the sale of good 5
     * has no matching good, so the joins and exists filters each meet unmatched rows.
     */
    private static void createTables(PostgresqlSqlExecutor executor) {
        TestData.createTable(executor, "sql_optimization_goods",
                ImmutableList.of("id", PostgresqlTypes.bigInteger(), "name", PostgresqlTypes.text(),
                        "price", PostgresqlTypes.numeric(10, 2), "kind", PostgresqlTypes.text()),
                new Object[] { 1L, "tea", new BigDecimal("2.50"), "drink" },
                new Object[] { 2L, "milk", new BigDecimal("1.00"), "drink" },
                new Object[] { 3L, "bread", new BigDecimal("1.00"), "food" },
                new Object[] { 4L, "cheese", new BigDecimal("7.25"), "food" });
        // The zone column is read only by the exists cases, and all four sales carry the same
        // zone, so each conversion there uses one zone.
        TestData.createTable(executor, "sql_optimization_sales",
                ImmutableList.of("good", PostgresqlTypes.bigInteger(), "qty", PostgresqlTypes.integer(),
                        "zone", PostgresqlTypes.text()),
                new Object[] { 1L, 2, "UTC" }, new Object[] { 1L, 3, "UTC" }, new Object[] { 3L, 1, "UTC" },
                new Object[] { 5L, 9, "UTC" });
    }

    /**
     * Wraps source in a projection under alias p; names is split on commas with no trimming, and
     * its i-th name labels the i-th expression, so "name,double" names the doubled price "double".
     */
    private static Source project(Source source, String names, SourceExpression... expressions) {
        return Sources.projectionSource(id("p"), source,
                Sources.orderedColumns(Sources.columns(names.split(",")), ImmutableList.copyOf(expressions)));
    }

    /**
     * Orders by column id of alias g, so it fits only sources that expose g.id, such as ids and
     * sources built over it.
     */
    private static Source byId(Source source, Order order) {
        return Sources.orderedSource(source, ImmutableList.of(Sources.orderBy(col("g", "id"), order)));
    }

    /** The rows in a fixed order, for trees whose order is not given. */
    private static List<List<Object>> sorted(List<List<Object>> rows) {
        // Rows are compared by the text of the whole row list, so a row holding null prints "null"
        // and still sorts; this only gives both sides of an assertion the same order and says
        // nothing of the order a query returned.
        return rows.stream().sorted(Comparator.comparing(Object::toString)).collect(Collectors.toList());
    }

    @Test
    @SuppressWarnings("unchecked")
    void operationsOverOneServerBecomeOneQueryWithTheSameRows() throws Exception {
        try (PostgresqlSqlExecutor executor = new PostgresqlSqlExecutor()) {
            createTables(executor);
            ISourceProcessor processor = new SourceProcessorFactory().create(executor);
            SqlSourceId server = SqlSourceId.defaultId();
            Source goods = select("g", "sql_optimization_goods", server, "id", Long.class, "name", String.class,
                    "price", BigDecimal.class, "kind", String.class);
            Source ids = select("g", "sql_optimization_goods", server, "id", Long.class);
            Source sales = select("s", "sql_optimization_sales", server, "good", Long.class, "qty", Integer.class);
            // cheapGoods keeps goods 2, 3 and 4 (id above 1), and fewSales keeps the sales with
            // qty below 3, that is (1,2) and (3,1); the three join cases below combine these two.
            Source cheapGoods = Sources.filteredSource(goods, gt(col("g", "id"), constant(1L)));
            Source fewSales = Sources.filteredSource(sales, lt(col("s", "qty"), constant(3)));
            // For drink the prices 2.50 and 1.00 give count 2, sum 3.5, average 1.75, max 2.5 and
            // the smallest name milk; in food the distinct count is 2 since 1.00 and 7.25 differ.
            Source byKind = Sources.groupBySource(id("k"), goods, Sources.orderedColumns(
                    Sources.columns("n", "sum", "min", "max", "avg", "prices"), ImmutableList.of(
                            SourceAggregateFunctions.countRows(), SourceAggregateFunctions.sum(col("g", "price")),
                            SourceAggregateFunctions.min(col("g", "name")), SourceAggregateFunctions.max(col("g", "price")),
                            SourceAggregateFunctions.avg(col("g", "price"), false),
                            SourceAggregateFunctions.count(col("g", "price"), true))),
                    Sources.orderedColumns(Sources.columns("kind"), ImmutableList.of(col("g", "kind"))));
            // Sums qty per good (good 1 gives 2+3=5, good 3 gives 1, good 5 gives 9), then keeps
            // the groups above 1, leaving goods 5 and 1; the sum is compared with a long constant
            // and expected as a long.
            Source soldByGood = Sources.filteredSource(Sources.groupBySource(id("k"), sales,
                    Sources.orderedColumns(Sources.columns("qty"), ImmutableList.of(
                            SourceAggregateFunctions.sum(col("s", "qty")))),
                    Sources.orderedColumns(Sources.columns("good"), ImmutableList.of(col("s", "good")))),
                    gt(col("k", "qty"), constant(1L)));

            // Each tree, its rows, and whether their order is given.
            List<Object[]> cases = new ArrayList<>();
            // Only tea at 2.50 and cheese at 7.25 exceed 1.
            cases.add(new Object[] { Sources.filteredSource(goods, gt(col("g", "price"), constant(new BigDecimal("1")))),
                    ImmutableList.of(row(1L, "tea", new BigDecimal("2.5"), "drink"),
                            row(4L, "cheese", new BigDecimal("7.25"), "food")), false });
            cases.add(new Object[] { project(goods, "name,double", col("g", "name"),
                    multiply(col("g", "price"), constant(new BigDecimal("2")))),
                    ImmutableList.of(row("tea", new BigDecimal("5")), row("milk", new BigDecimal("2")),
                            row("bread", new BigDecimal("2")), row("cheese", new BigDecimal("14.5"))), false });
            // Bread and milk share price 1.00, so only the second key, name ascending, fixes bread
            // before milk; that is why this case counts as ordered.
            cases.add(new Object[] { Sources.orderedSource(project(goods, "name,price", col("g", "name"), col("g", "price")),
                    ImmutableList.of(Sources.orderBy(col("p", "price"), Order.DESC), Sources.orderBy(col("p", "name"), Order.ASC))),
                    ImmutableList.of(row("cheese", new BigDecimal("7.25")), row("tea", new BigDecimal("2.5")),
                            row("bread", new BigDecimal("1")), row("milk", new BigDecimal("1"))), true });
            cases.add(new Object[] { project(byKind, "kind,n,sum,min,max,avg,prices", col("k", "kind"), col("k", "n"),
                    col("k", "sum"), col("k", "min"), col("k", "max"), col("k", "avg"), col("k", "prices")),
                    ImmutableList.of(row("drink", 2L, new BigDecimal("3.5"), "milk", new BigDecimal("2.5"),
                            new BigDecimal("1.75"), 2L), row("food", 2L, new BigDecimal("8.25"), "bread",
                                    new BigDecimal("7.25"), new BigDecimal("4.125"), 2L)), false });
            cases.add(new Object[] { Sources.orderedSource(project(soldByGood, "good,qty", col("k", "good"), col("k", "qty")),
                    ImmutableList.of(Sources.orderBy(col("p", "qty"), Order.DESC))),
                    ImmutableList.of(row(5L, 9L), row(1L, 5L)), true });
            // Of cheapGoods only good 3 has a sale in fewSales, so the inner join yields bread
            // with qty 1.
            cases.add(new Object[] { project(Sources.joinedSources(JoinType.INNER, cheapGoods, fewSales,
                    eq(col("g", "id"), col("s", "good"))), "name,qty", col("g", "name"), col("s", "qty")),
                    ImmutableList.of(row("bread", 1)), false });
            // The left join also keeps milk and cheese, which have no sale with qty below 3, with
            // a null qty.
            cases.add(new Object[] { project(Sources.joinedSources(JoinType.LEFT, cheapGoods, fewSales,
                    eq(col("g", "id"), col("s", "good"))), "name,qty", col("g", "name"), col("s", "qty")),
                    ImmutableList.of(row("milk", null), row("bread", 1), row("cheese", null)), false });
            // The right join keeps sale (1,2), whose good 1 was filtered out of cheapGoods, with a
            // null name.
            cases.add(new Object[] { project(Sources.joinedSources(JoinType.RIGHT, cheapGoods, fewSales,
                    eq(col("g", "id"), col("s", "good"))), "name,qty", col("g", "name"), col("s", "qty")),
                    ImmutableList.of(row(null, 2), row("bread", 1)), false });
            // The qty condition sits in the join condition, not in a filter; of tea's sales (qty 2
            // and 3) only qty 3 passes.
            cases.add(new Object[] { project(Sources.joinedSources(JoinType.INNER, goods, sales,
                    and(eq(col("g", "id"), col("s", "good")), gt(col("s", "qty"), constant(2)))), "name,qty",
                    col("g", "name"), col("s", "qty")), ImmutableList.of(row("tea", 3)), false });
            cases.add(new Object[] { Sources.distinctSource(project(goods, "kind", col("g", "kind"))),
                    ImmutableList.of(row("drink"), row("food")), false });
            // Limit 2 over ids in ascending order keeps ids 1 and 2.
            cases.add(new Object[] { Sources.limitedSource(byId(ids, Order.ASC), 2),
                    ImmutableList.of(row(1L), row(2L)), true });
            // Offset 1 drops id 1 and keeps the rest.
            cases.add(new Object[] { Sources.sourceWithOffset(byId(ids, Order.ASC), 1),
                    ImmutableList.of(row(2L), row(3L), row(4L)), true });
            // The offset runs first and drops id 1, then the limit keeps two of the remaining ids.
            cases.add(new Object[] { Sources.limitedSource(Sources.sourceWithOffset(byId(ids, Order.ASC), 1), 2),
                    ImmutableList.of(row(2L), row(3L)), true });
            // The offset skips rows of the limit, and the order sorts the rows that the limit kept.
            cases.add(new Object[] { Sources.sourceWithOffset(Sources.limitedSource(byId(ids, Order.ASC), 3), 1),
                    ImmutableList.of(row(2L), row(3L)), true });
            // The descending order sorts only the two rows the ascending limit kept, giving 2 then
            // 1 and not 4 then 3.
            cases.add(new Object[] { byId(Sources.limitedSource(byId(ids, Order.ASC), 2), Order.DESC),
                    ImmutableList.of(row(2L), row(1L)), true });
            // Functions in an exists whose operands come from its goods and from the limited sales around it.
            LocalDateTime day = LocalDateTime.of(2020, 1, 1, 0, 0);
            // goodDay is the base day moved forward by the good's id in days, and saleDay by the
            // sale's qty.
            SourceExpression goodDay = dateAdd(ChronoField.DAY_OF_MONTH, col("g", "id"), constant(day));
            SourceExpression saleDay = dateAdd(ChronoField.DAY_OF_MONTH, col("s", "qty"), constant(day));
            Source zonedSales = select("s", "sql_optimization_sales", server, "good", Long.class, "qty", Integer.class,
                    "zone", String.class);
            // Truncating cheese's 7.25 to qty 1 digit gives 7.2, so only sale (3,1) passes the
            // first condition. Adding qty days to goodDay reaches base plus 4 when id plus qty is
            // 4, true for the first three sales. The day difference from goodDay to saleDay is 7
            // only for qty 9 against good 2. Every goodDay lies at least one day after the base
            // day, and the last condition keeps all four sales.
            List<BooleanSourceExpression> conditions = ImmutableList.of(
                    eq(truncate(col("g", "price"), col("s", "qty")), constant(new BigDecimal("7.2"))),
                    eq(dateAdd(ChronoField.DAY_OF_MONTH, col("s", "qty"), goodDay), constant(day.plusDays(4))),
                    eq(dateDiff(ChronoField.DAY_OF_MONTH, goodDay, saleDay), constant(7)),
                    gt(atTimeZone(atTimeZone(goodDay, col("s", "zone")), col("s", "zone")), constant(day)));
            // Holds the expected sales for each condition, in the order of conditions, so the loop
            // below pairs them by index.
            List<List<List<Object>>> soldRows = ImmutableList.of(ImmutableList.of(row(3L, 1)),
                    ImmutableList.of(row(1L, 2), row(1L, 3), row(3L, 1)), ImmutableList.of(row(5L, 9)),
                    ImmutableList.of(row(1L, 2), row(1L, 3), row(3L, 1), row(5L, 9)));
            for (int i = 0; i < conditions.size(); i++) {
                // The limit of 9 is above the four sales and removes no row; the filtered goods
                // inside exists read s.qty and s.zone from the surrounding limited sales.
                cases.add(new Object[] { project(Sources.filteredSource(Sources.limitedSource(zonedSales, 9),
                        exists(Sources.filteredSource(goods, conditions.get(i)))), "good,qty", col("s", "good"),
                        col("s", "qty")), soldRows.get(i), false });
            }

            // Both the given and the optimized tree are executed, so a wrong rewrite shows as a
            // difference from the expected rows even when the given tree runs correctly.
            for (Object[] testCase : cases) {
                Source given = (Source)testCase[0];
                boolean ordered = (Boolean)testCase[2];
                Source optimized = processor.optimize(given);
                List<List<Object>> givenRows = rows(processor.execute(given));
                List<List<Object>> optimizedRows = rows(processor.execute(optimized));

                // Requires the whole tree, including joins, groupings, limits and exists filters,
                // to come back as one SqlSource, which is the single query of the test's name.
                assertEquals(SqlSource.class, optimized.getClass());
                List<List<Object>> expected = (List<List<Object>>)testCase[1];
                // Unordered cases pass both sides through sorted, so only the rows and their
                // counts must match, not their order.
                assertEquals(ordered ? expected : sorted(expected), ordered ? givenRows : sorted(givenRows));
                assertEquals(ordered ? expected : sorted(expected), ordered ? optimizedRows : sorted(optimizedRows));
            }
        }
    }

    @Test
    void sourcesOfTwoServersStayApartAndJoinInMemory() throws Exception {
        // The two executors serve the default server and SECOND; createTables runs only through
        // the first.
        try (PostgresqlSqlExecutor executor = new PostgresqlSqlExecutor();
                PostgresqlSqlExecutor second = new PostgresqlSqlExecutor()) {
            createTables(executor);
            ISourceProcessor processor = new SourceProcessorFactory().create(
                    ImmutableMap.of(SqlSourceId.defaultId(), executor, SECOND, second));
            TableSource goods = Sources.tableSource(id("g"), sqlName("sql_optimization_goods"),
                    ImmutableList.of(sqlName("id"), sqlName("name")), ImmutableList.of(Long.class, String.class),
                    SqlSourceId.defaultId());
            // The sales are read from the second server, under the alias g too inside a projection s.
            Source sales = Sources.projectionSource(id("s"), Sources.tableSource(id("g"), sqlName("sql_optimization_sales"),
                    ImmutableList.of(sqlName("good"), sqlName("qty")), ImmutableList.of(Long.class, Integer.class), SECOND),
                    Sources.orderedColumns(Sources.columns("good", "qty"), ImmutableList.of(col("g", "good"), col("g", "qty"))));
            Source joined = project(Sources.joinedSources(JoinType.INNER, goods, sales,
                    eq(col("g", "id"), col("s", "good"))), "name,qty", col("g", "name"), col("s", "qty"));
            // The exists correlates the SECOND sales, under alias t, with g.id of the
            // default-server goods, so this filter spans both servers.
            Source sold = project(Sources.filteredSource(goods, exists(Sources.filteredSource(Sources.tableSource(id("t"),
                    sqlName("sql_optimization_sales"), ImmutableList.of(sqlName("good")), ImmutableList.of(Long.class), SECOND),
                    eq(col("t", "good"), col("g", "id"))))), "name", col("g", "name"));

            for (Source source : ImmutableList.of(joined, sold)) {
                Source optimized = processor.optimize(source);
                // Collects the server of every SqlSource in the optimized tree by alias; requiring
                // both ids means neither server's sources were folded into a query on the other.
                Set<SqlSourceId> servers = SourceByAliasCollector.getAliasToSource(optimized).values().stream()
                        .filter(s -> s instanceof SqlSource).map(s -> ((SqlSource)s).getSqlSourceId())
                        .collect(Collectors.toSet());
                assertEquals(ImmutableSet.of(SqlSourceId.defaultId(), SECOND), servers);
            }
            // Tea's sales of 2 and 3 and bread's sale of 1 are the only matches, as in the
            // one-server case; both results are sorted since neither tree requests an order.
            assertEquals(ImmutableList.of(row("bread", 1), row("tea", 2), row("tea", 3)),
                    sorted(rows(processor.execute(processor.optimize(joined)))));
            assertEquals(ImmutableList.of(row("bread"), row("tea")),
                    sorted(rows(processor.execute(processor.optimize(sold)))));
        }
    }
}
