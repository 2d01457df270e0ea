/*
 * Checks that a source processor evaluates sources in memory: fixed-data, dual and empty sources,
 * and SQL table sources bound to two different SQL source ids, combined through grouping,
 * ordering, limits, offsets, unions, joins, row numbering and filters. Most cases run twice, once
 * with full optimization on and once off, through run, which optimizes a source, executes it and
 * reads its rows. createTables fills two PostgreSQL executors, one under the default id and one
 * under SECOND, and left, right and names build table sources over them. Collation cases compare a
 * processor with no collator set against one with an English TERTIARY collator.
 */
package com._1c.dmf.sourceframework;

import static com._1c.dmf.sourceframework.TestData.id;
import static com._1c.dmf.sourceframework.TestData.row;
import static com._1c.dmf.sourceframework.TestData.rows;
import static com._1c.dmf.sourceframework.TestData.sqlName;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com._1c.dmf.source.DistinctSource;
import com._1c.dmf.source.EmptySource;
import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.JoinedSources;
import com._1c.dmf.source.JoinedSources.JoinType;
import com._1c.dmf.source.LimitedSource;
import com._1c.dmf.source.OrderedSource;
import com._1c.dmf.source.OrderedSource.Order;
import com._1c.dmf.source.SimpleGroupBySource;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceAggregateFunction;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.SourceWithOffset;
import com._1c.dmf.source.Sources;
import com._1c.dmf.source.SqlSource;
import com._1c.dmf.source.SqlSourceId;
import com._1c.dmf.source.UnionSource;
import com._1c.dmf.source.aggregate.SourceAggregateFunctions;
import com._1c.dmf.source.expression.BooleanSourceExpression;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com._1c.dmf.source.expression.SourceExpressions;
import com._1c.dmf.sourceframework.settings.SourceSettings;
import com._1c.dmf.sql.types.postgresql.PostgresqlTypes;
import com._1c.dmf.sqlframework.ISqlExecutor;
import com._1c.dmf.sqlframework.postgresql.PostgresqlSqlExecutor;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Operations evaluated in memory: over fixed, dual and empty sources, and over SQL sources of
 * different SQL source ids, which can't be merged into one query.
 */
class InMemoryEvaluationTest {

    /**
     * Key of the second executor in the map createTables returns; right() and names() bind their
     * tables to it, while left() uses the default id.
     */
    private static final SqlSourceId SECOND = SqlSourceId.of("second");

    /** Rows of the default-id table in_memory_left (k, v). */
    private static final Object[][] LEFT_ROWS = { { 4, "d" }, { 2, "b" }, { null, "n" }, { 1, "a" }, { 2, "b2" } };
    /** Rows of the second-id table in_memory_right (k, w); in_memory_names (v, w) is of that id too. */
    private static final Object[][] RIGHT_ROWS = { { 2, "x" }, { null, "m" }, { 3, "y" }, { 4, "z" }, { 2, "x2" } };

    /**
     * Sums amount per city, orders the totals descending and keeps two. "Oslo" (3) and "oslo" (4)
     * fall into one group under the default comparison, so the total is 7; Bern (1) is cut by the
     * limit.
     */
    @Test
    void callerGroupsOrdersAndLimitsFixedRows() throws Exception {
        // A factory processor with an empty executor map, which is enough here because no source
        // reads SQL.
        ISourceProcessor processor = new SourceProcessorFactory().create(ImmutableMap.of());
        Source sales = fixed("s", columns("city", "amount"),
                new Object[] { "Oslo", 3 }, new Object[] { "Rome", 5 }, new Object[] { "oslo", 4 }, new Object[] { "Bern", 1 });
        // The grouping columns come before the aggregate columns in each output row, as in
        // row("Oslo", 7L).
        Source totals = Sources.groupBySource(id("t"), sales,
                Sources.orderedColumns(columns("total"), ImmutableList.of(SourceAggregateFunctions.sum(col("s", "amount")))),
                Sources.orderedColumns(columns("city"), ImmutableList.of(col("s", "city"))));
        Source top = Sources.limitedSource(Sources.orderedSource(totals, by(col("t", "total"), Order.DESC)), 2);

        // The sum comes back as a Long even though the amounts are Integers.
        assertEquals(ImmutableList.of(row("Oslo", 7L), row("Rome", 5L)), run(processor, top));
    }

    /**
     * Orders by a string column and asserts that null sorts before every string ascending and
     * after them descending. Strings the collator treats as equal keep their input order.
     */
    @Test
    void orderByUsesSettingsCollatorAndPutsNullsFirst() throws Exception {
        Source words = fixed("w", columns("s", "n"), new Object[] { "b", 1 }, new Object[] { "A", 2 },
                new Object[] { "\u00e1", 3 }, new Object[] { null, 4 }, new Object[] { "a", 5 });
        Source asc = Sources.orderedSource(words, by(col("w", "s"), Order.ASC));
        Source desc = Sources.orderedSource(words, by(col("w", "s"), Order.DESC));
        // Ordered again by (s, n desc) over rows already ordered by s: only the runs of equal s are sorted.
        Source byBoth = Sources.orderedSource(asc, ImmutableList.of(Sources.orderBy(col("w", "s"), Order.ASC),
                Sources.orderBy(col("w", "n"), Order.DESC)));
        // Each case runs with full optimization on and then off; the expected rows are the same
        // both times.
        for (boolean full : new boolean[] { true, false }) {
            // With a null collator, processor leaves the settings collator unset, which gives the
            // PRIMARY behaviour asserted below.
            ISourceProcessor primary = processor(full, null, ImmutableMap.of());
            ISourceProcessor tertiary = processor(full, tertiary(), ImmutableMap.of());
            // Optimization keeps the ordering as an OrderedSource over fixed rows instead of
            // removing it.
            assertTrue(primary.optimize(asc) instanceof OrderedSource);

            // Equal under the default PRIMARY strength: "A", "á", "a" keep their input order.
            assertEquals(ImmutableList.of(row(null, 4), row("A", 2), row("\u00e1", 3), row("a", 5), row("b", 1)),
                    run(primary, asc));
            // Descending does not reverse the tie among "A", "á" and "a": they still come in input
            // order 2, 3, 5. Only b and null move.
            assertEquals(ImmutableList.of(row("b", 1), row("A", 2), row("\u00e1", 3), row("a", 5), row(null, 4)),
                    run(primary, desc));
            // The second key, n descending, reorders only that tie: n = 5, 3, 2 gives "a", "á",
            // "A".
            assertEquals(ImmutableList.of(row(null, 4), row("a", 5), row("\u00e1", 3), row("A", 2), row("b", 1)),
                    run(primary, byBoth));
            // The limit takes the first three rows of that same ordering, so the null row and two
            // of the tied strings.
            assertEquals(ImmutableList.of(row(null, 4), row("a", 5), row("\u00e1", 3)),
                    run(primary, Sources.limitedSource(byBoth, 3)));

            // At TERTIARY strength the three strings differ: lowercase "a" first, then "A", then
            // the accented one.
            assertEquals(ImmutableList.of(row(null, 4), row("a", 5), row("A", 2), row("\u00e1", 3), row("b", 1)),
                    run(tertiary, asc));
            // With no ties left, descending is the exact reverse of ascending.
            assertEquals(ImmutableList.of(row("b", 1), row("\u00e1", 3), row("A", 2), row("a", 5), row(null, 4)),
                    run(tertiary, desc));
        }
    }

    /**
     * Each operator that compares strings (distinct, distinct union, grouping, join and filter)
     * must use the settings collator. Under the default, "a", "A" and "á" are one value; under
     * TERTIARY they are three values.
     */
    @Test
    void collatorDecidesWhichStringsAreEqual() throws Exception {
        Source words = fixed("w", columns("s"), new Object[] { "a" }, new Object[] { "A" }, new Object[] { "\u00e1" },
                new Object[] { "b" });
        // "B" counts as a duplicate of "b" under the default collator.
        Source other = fixed("o", columns("s"), new Object[] { "B" });
        Source distinct = Sources.distinctSource(words);
        // The false flag makes a distinct union: duplicates across members drop, as the assertions
        // below show.
        Source union = Sources.unionSource(id("u"), false, ImmutableList.of(words, other));
        Source counts = Sources.groupBySource(id("g"), words,
                Sources.orderedColumns(columns("c"), ImmutableList.<SourceAggregateFunction>of(SourceAggregateFunctions.countRows())),
                Sources.orderedColumns(columns("s"), ImmutableList.of(col("w", "s"))));
        // An inner join against a single row holding "A".
        Source join = Sources.joinedSources(JoinType.INNER, words, fixed("j", columns("s"), new Object[] { "A" }),
                SourceExpressions.eq(col("w", "s"), col("j", "s")));
        Source filter = Sources.filteredSource(words, SourceExpressions.eq(col("w", "s"), SourceExpressions.constant("A")));
        for (boolean full : new boolean[] { true, false }) {
            ISourceProcessor primary = processor(full, null, ImmutableMap.of());
            ISourceProcessor tertiary = processor(full, tertiary(), ImmutableMap.of());
            // Optimization leaves the distinct, union and join operators in place over the fixed
            // rows.
            assertTrue(primary.optimize(distinct) instanceof DistinctSource);
            assertTrue(primary.optimize(union) instanceof UnionSource);
            assertTrue(primary.optimize(join) instanceof JoinedSources);

            // Distinct keeps the first row of each equal set, so "a" stands for "A" and "á".
            assertEquals(ImmutableList.of(row("a"), row("b")), run(primary, distinct));
            assertEquals(ImmutableList.of(row("a"), row("A"), row("\u00e1"), row("b")), run(tertiary, distinct));
            // The union drops "B" as well, because it equals "b" at PRIMARY strength.
            assertEquals(ImmutableList.of(row("a"), row("b")), run(primary, union));
            assertEquals(ImmutableList.of(row("a"), row("A"), row("\u00e1"), row("b"), row("B")), run(tertiary, union));
            // Group output order is not asserted, so both sides are compared sorted. The group
            // keyed "a" counts its three rows "a", "A" and "á".
            assertEquals(ImmutableList.of(row("a", 3L), row("b", 1L)), sorted(run(primary, counts)));
            // Every string forms its own group. Sorting by toString puts "[A, 1]" before "[a, 1]",
            // and the accented row last.
            assertEquals(ImmutableList.of(row("A", 1L), row("a", 1L), row("b", 1L), row("\u00e1", 1L)),
                    sorted(run(tertiary, counts)));
            // All three equal strings match "A"; "b" matches nothing.
            assertEquals(ImmutableList.of(row("a", "A"), row("A", "A"), row("\u00e1", "A")), run(primary, join));
            assertEquals(ImmutableList.of(row("A", "A")), run(tertiary, join));
            // A filter against the constant "A" follows the same collator as the other operators.
            assertEquals(ImmutableList.of(row("a"), row("A"), row("\u00e1")), run(primary, filter));
            assertEquals(ImmutableList.of(row("A")), run(tertiary, filter));
        }
    }

    /**
     * Aggregates ignore null inputs, except countRows, which counts every row. A group of only
     * nulls still gets a row. A having condition filters whole groups, and aggregating over no
     * rows gives one row without grouping and none with it.
     */
    @Test
    void groupByAggregatesSkipNulls() throws Exception {
        Source sales = fixed("s", columns("g", "q", "p"), new Object[] { "x", 1, new BigDecimal("1.50") },
                new Object[] { "X", 2, new BigDecimal("2.5") }, new Object[] { "x", 2, null },
                new Object[] { "y", 4, new BigDecimal("10") }, new Object[] { null, null, null });
        // Grouping by s.g alone, then a projection listing the group column and aggregate
        // expressions; the aggregates are computed per group of the projection's input.
        Source aggregates = project("a", Sources.groupBySource(sales, ImmutableList.of(col("s", "g"))),
                columns("g", "rows", "count", "distinct", "sum", "avg", "min", "max", "sumP", "avgP"),
                col("s", "g"),
                aggregate(SourceAggregateFunctions.countRows()),
                aggregate(SourceAggregateFunctions.count(col("s", "q"), false)),
                aggregate(SourceAggregateFunctions.count(col("s", "q"), true)),
                aggregate(SourceAggregateFunctions.sum(col("s", "q"))),
                aggregate(SourceAggregateFunctions.avg(col("s", "q"), false)),
                aggregate(SourceAggregateFunctions.min(col("s", "q"))),
                aggregate(SourceAggregateFunctions.max(col("s", "q"))),
                aggregate(SourceAggregateFunctions.sum(col("s", "p"))),
                aggregate(SourceAggregateFunctions.avg(col("s", "p"), false)));
        Source ordered = Sources.orderedSource(aggregates, by(col("a", "g"), Order.ASC));
        // The fourth argument is a having condition over the grouped output, referring to the
        // aggregate columns through alias h.
        Source having = Sources.groupBySource(id("h"), sales,
                Sources.orderedColumns(columns("rows", "sum"), ImmutableList.of(SourceAggregateFunctions.countRows(),
                        SourceAggregateFunctions.sum(col("s", "q")))),
                Sources.orderedColumns(columns("g"), ImmutableList.of(col("s", "g"))),
                SourceExpressions.gt(col("h", "rows"), SourceExpressions.constant(1L)));
        // No row passes the filter: without grouping one row of empty aggregates, with grouping no rows.
        Source none = Sources.filteredSource(sales, SourceExpressions.eq(col("s", "g"), SourceExpressions.constant("z")));
        Source whole = project("a", none, columns("rows", "max"), aggregate(SourceAggregateFunctions.countRows()),
                aggregate(SourceAggregateFunctions.max(col("s", "q"))));
        Source grouped = Sources.groupBySource(id("h"), none,
                Sources.orderedColumns(columns("rows"), ImmutableList.of(SourceAggregateFunctions.countRows())),
                Sources.orderedColumns(columns("g"), ImmutableList.of(col("s", "g"))));
        for (boolean full : new boolean[] { true, false }) {
            ISourceProcessor processor = processor(full, null, ImmutableMap.of());
            // With a having condition, optimization yields a SimpleGroupBySource.
            assertTrue(processor.optimize(having) instanceof SimpleGroupBySource);

            // The "x" group holds x, X and x: 3 rows, q = 1, 2, 2, so count 3, distinct 2, sum 5
            // and avg 5/3 = 1.6666666667. p = 1.50, 2.5, null gives sum 4 and avg 4/2 = 2. The
            // null group counts its row but has only null aggregates. It sorts first ascending.
            assertEquals(ImmutableList.of(
                    row(null, 1L, 0L, 0L, null, null, null, null, null, null),
                    row("x", 3L, 3L, 2L, 5L, new BigDecimal("1.6666666667"), 1, 2, new BigDecimal("4"), new BigDecimal("2")),
                    row("y", 1L, 1L, 1L, 4L, new BigDecimal("4"), 4, 4, new BigDecimal("10"), new BigDecimal("10"))),
                    run(processor, ordered));
            // Only "x" has more than one row; "y" and the null group have one each.
            assertEquals(ImmutableList.of(row("x", 3L, 5L)), run(processor, having));
            // count over no rows is 0, and max over no rows is null.
            assertEquals(ImmutableList.of(row(0L, null)), run(processor, whole));
            assertEquals(ImmutableList.of(), run(processor, grouped));
        }
    }

    /**
     * Groups rows read from a SQL table in memory. It also covers an empty table, where grouping
     * gives no rows and a plain aggregate projection gives a count of 0.
     */
    @Test
    void groupByOverSqlSourceReadsItsGroupsInOrder() throws Exception {
        try (PostgresqlSqlExecutor first = new PostgresqlSqlExecutor();
                PostgresqlSqlExecutor second = new PostgresqlSqlExecutor()) {
            Map<SqlSourceId, ISqlExecutor> executors = createTables(first, second);
            // An empty table on the default-id executor, read through source e.
            TestData.createTable(first, "in_memory_empty", ImmutableList.of("k", PostgresqlTypes.integer()));
            Source empty = Sources.tableSource(id("e"), sqlName("in_memory_empty"), ImmutableList.of(sqlName("k")),
                    ImmutableList.of(Integer.class), SqlSourceId.defaultId());
            // For k = 2 the rows are "b" and "b2", so the count is 2 and max(v) is "b2", which
            // sorts after "b".
            Source counts = Sources.groupBySource(id("h"), left(),
                    Sources.orderedColumns(columns("rows", "max"), ImmutableList.of(SourceAggregateFunctions.countRows(),
                            SourceAggregateFunctions.max(col("l", "v")))),
                    Sources.orderedColumns(columns("k"), ImmutableList.of(col("l", "k"))));
            Source none = Sources.groupBySource(id("h"), empty,
                    Sources.orderedColumns(columns("rows"), ImmutableList.of(SourceAggregateFunctions.countRows())),
                    Sources.orderedColumns(columns("k"), ImmutableList.of(col("e", "k"))));
            Source total = project("a", empty, columns("rows"), aggregate(SourceAggregateFunctions.countRows()));
            for (boolean full : new boolean[] { true, false }) {
                ISourceProcessor processor = processor(full, null, executors);
                // Group order is not asserted, so both lists are sorted before comparing.
                assertEquals(sorted(ImmutableList.of(row(null, 1L, "n"), row(1, 1L, "a"), row(2, 2L, "b2"), row(4, 1L, "d"))),
                        sorted(run(processor, counts)));
                assertEquals(ImmutableList.of(), run(processor, none));
                assertEquals(ImmutableList.of(row(0L)), run(processor, total));
            }
            // Checked only with full optimization off, after the loop.
            assertTrue(processor(false, null, executors).optimize(counts) instanceof SimpleGroupBySource);
        }
    }

    /**
     * The numbers are ordered 5, 4, 3, 2, 1, so each result can be traced by position. Offset 1
     * then limit 2 gives 4, 3. Limit 3 then offset 2 gives 3. An offset past the end, or a limit
     * of 0, gives no rows.
     */
    @Test
    void limitAndOffsetCutOrderedRows() throws Exception {
        Source numbers = fixed("f", columns("n"), new Object[] { 3 }, new Object[] { 1 }, new Object[] { 4 },
                new Object[] { 2 }, new Object[] { 5 });
        Source desc = Sources.orderedSource(numbers, by(col("f", "n"), Order.DESC));
        for (boolean full : new boolean[] { true, false }) {
            ISourceProcessor processor = processor(full, null, ImmutableMap.of());
            // The sources are rebuilt in each pass, although they do not depend on the processor.
            Source top = Sources.limitedSource(desc, 2);
            Source page = Sources.limitedSource(Sources.sourceWithOffset(desc, 1), 2);
            Source skipOfTop = Sources.sourceWithOffset(Sources.limitedSource(desc, 3), 2);
            // Optimization keeps the outermost operator: a limit stays a LimitedSource and an
            // offset over a limit stays a SourceWithOffset.
            assertTrue(processor.optimize(top) instanceof LimitedSource);
            assertTrue(processor.optimize(skipOfTop) instanceof SourceWithOffset);

            assertEquals(ImmutableList.of(row(5), row(4)), run(processor, top));
            assertEquals(ImmutableList.of(row(4), row(3)), run(processor, page));
            assertEquals(ImmutableList.of(row(3)), run(processor, skipOfTop));
            assertEquals(ImmutableList.of(row(1)), run(processor, Sources.sourceWithOffset(desc, 4)));
            assertEquals(ImmutableList.of(), run(processor, Sources.sourceWithOffset(desc, 6)));
            assertEquals(ImmutableList.of(), run(processor, Sources.limitedSource(desc, 0)));
        }
    }

    /**
     * A union over a one-row fixed source, a dual source projected to the constant 2, an empty
     * source and a two-row fixed source. Members are read in list order, and the distinct union
     * drops the second 1.
     */
    @Test
    void unionAllKeepsEveryRowOfFixedDualAndEmptySources() throws Exception {
        List<Source> members = ImmutableList.of(
                fixed("a", columns("x"), new Object[] { 1 }),
                project("d", Sources.dualSource(), columns("x"), SourceExpressions.constant(2)),
                Sources.emptySource(ImmutableList.of(col("e", "x"))),
                fixed("c", columns("x"), new Object[] { 3 }, new Object[] { 1 }));
        for (boolean full : new boolean[] { true, false }) {
            ISourceProcessor processor = processor(full, null, ImmutableMap.of());
            assertEquals(ImmutableList.of(row(1), row(2), row(3), row(1)),
                    run(processor, Sources.unionAll(id("u"), members)));
            assertEquals(ImmutableList.of(row(1), row(2), row(3)),
                    run(processor, Sources.unionSource(id("u"), false, members)));
        }
        // A filter over the emptied side of a left join empties the whole result, which keeps its columns.
        Source emptied = project("p", filter(Sources.joinedSources(JoinType.LEFT, fixed("a", columns("k"), new Object[] { 1 }),
                filter(fixed("b", columns("k", "w"), new Object[] { 1, "z" }), SourceExpressions.eq(SourceExpressions.constant(1),
                        SourceExpressions.constant(2))), SourceExpressions.eq(col("a", "k"), col("b", "k"))),
                SourceExpressions.eq(col("b", "w"), SourceExpressions.constant("z"))), columns("k", "w"), col("a", "k"), col("b", "w"));
        // The right side is filtered by 1 = 2, so the left join leaves b.w null and the outer
        // filter b.w = 'z' passes nothing. Full optimization must turn the whole source into an
        // EmptySource, otherwise the cast throws, and it must keep the projection's two columns.
        assertEquals(2, ((EmptySource) processor(true, null, ImmutableMap.of()).optimize(emptied)).getColumns().size());
    }

    /**
     * Unions table rows from the default id and SECOND with fixed rows, ordered by k descending,
     * then by v ascending. Nulls come last, as in every descending order here. In the distinct
     * union (2, "b") appears once, though both left and the fixed member hold it.
     */
    @Test
    void orderedUnionMergesMembersOfTwoSqlSourceIds() throws Exception {
        try (PostgresqlSqlExecutor first = new PostgresqlSqlExecutor();
                PostgresqlSqlExecutor second = new PostgresqlSqlExecutor()) {
            Map<SqlSourceId, ISqlExecutor> executors = createTables(first, second);
            Source members = null;
            for (boolean all : new boolean[] { false, true }) {
                Source union = Sources.unionSource(id("u"), all, ImmutableList.of(
                        project("p1", left(), columns("k", "v"), col("l", "k"), col("l", "v")),
                        project("p2", right(), columns("k", "v"), col("r", "k"), col("r", "w")),
                        fixed("f", columns("k", "v"), new Object[] { 3, "c" }, new Object[] { 2, "b" },
                                new Object[] { null, "q" })));
                Source ordered = Sources.orderedSource(union, ImmutableList.of(Sources.orderBy(col("u", "k"), Order.DESC),
                        Sources.orderBy(col("u", "v"), Order.ASC)));
                // The expected rows for the distinct union; the union-all case adds the repeated
                // (2, "b").
                List<List<Object>> expected = new ArrayList<>(ImmutableList.of(row(4, "d"), row(4, "z"), row(3, "c"),
                        row(3, "y"), row(2, "b"), row(2, "b2"), row(2, "x"), row(2, "x2"), row(1, "a"), row(null, "m"),
                        row(null, "n"), row(null, "q")));
                if (all) {
                    // Index 4 places the repeated (2, "b") right after the first one, because
                    // equal rows sort together.
                    expected.add(4, row(2, "b"));
                }
                for (boolean full : new boolean[] { true, false }) {
                    ISourceProcessor processor = processor(full, null, executors);
                    Source optimized = processor.optimize(ordered);
                    // After optimization the ordering still sits directly over a UnionSource; the
                    // differing source ids keep the members from being merged.
                    assertTrue(((OrderedSource) optimized).getSource() instanceof UnionSource);

                    assertEquals(expected, run(processor, ordered));
                    // A limit of 3 returns exactly the first three rows of the full ordered
                    // result.
                    assertEquals(expected.subList(0, 3), run(processor, Sources.limitedSource(ordered, 3)));
                }
            }
            // A distinct union does not cut a member to the limit: repeated rows would hide its later rows.
            Source repeats = Sources.limitedSource(Sources.orderedSource(Sources.unionSource(id("u"), false, ImmutableList.of(
                    SqlSourceTest.select("r", "in_memory_right", SECOND, "k", Integer.class, "w", String.class),
                    fixed("f", columns("k", "w"), new Object[] { 5, "e" }, new Object[] { 5, "e" }, new Object[] { 4, "a" }))),
                    ImmutableList.of(Sources.orderBy(col("u", "k"), Order.DESC), Sources.orderBy(col("u", "w"), Order.ASC))), 2);
            // The fixed member has (5, "e") twice. Cutting it to two rows before removing
            // duplicates would lose (4, "a"), which beats the table's (4, "z") because "a" < "z".
            // This source is executed directly, without an optimize call first.
            assertEquals(ImmutableList.of(row(5, "e"), row(4, "a")), rows(processor(true, null, executors).execute(repeats)));
        }
    }

    /**
     * Builds each join kind once and checks every join type through assertJoin. Comparisons that
     * involve a null key never match, so rows with null keys show up only as unmatched rows.
     */
    @Test
    void joinsChooseMergeHashOrNestedLoopAndNullsNeverMatch() throws Exception {
        try (PostgresqlSqlExecutor first = new PostgresqlSqlExecutor();
                PostgresqlSqlExecutor second = new PostgresqlSqlExecutor()) {
            Map<SqlSourceId, ISqlExecutor> executors = createTables(first, second);
            // A factory processor with the two executors, using default settings.
            ISourceProcessor processor = new SourceProcessorFactory().create(executors);
            Source fixed = fixed("f", columns("k", "s"), new Object[] { 2, "B" }, new Object[] { null, "N" },
                    new Object[] { 5, "e" });

            // Merge: both sides SQL, equal integer columns.
            Source merge = Sources.joinedSources(JoinType.FULL, left(), right(),
                    SourceExpressions.eq(col("l", "k"), col("r", "k")));
            // Both sides of the optimized full join remain separate SqlSource reads, one per
            // source id.
            Source optimized = processor.optimize(merge);
            assertTrue(((JoinedSources) optimized).getLeft() instanceof SqlSource);
            assertTrue(((JoinedSources) optimized).getRight() instanceof SqlSource);
            // Key 2 is on two rows on each side, giving 2 × 2 = 4 matched rows, plus (4, "d") with
            // (4, "z").
            List<List<Object>> matched = ImmutableList.of(row(2, "b", 2, "x"), row(2, "b", 2, "x2"), row(2, "b2", 2, "x"),
                    row(2, "b2", 2, "x2"), row(4, "d", 4, "z"));
            assertJoin(processor, merge, matched, ImmutableList.of(row(1, "a", null, null), row(null, "n", null, null)),
                    ImmutableList.of(row(null, null, 3, "y"), row(null, null, null, "m")));

            // Hash: one side is not SQL (the equality written right = left).
            assertJoin(processor, Sources.joinedSources(JoinType.FULL, fixed, left(),
                    SourceExpressions.eq(col("l", "k"), col("f", "k"))),
                    ImmutableList.of(row(2, "B", 2, "b"), row(2, "B", 2, "b2")),
                    ImmutableList.of(row(null, "N", null, null), row(5, "e", null, null)),
                    ImmutableList.of(row(null, null, 4, "d"), row(null, null, null, "n"), row(null, null, 1, "a")));
            // Hash between SQL sources: strings never merge, the other side is filtered by the keys read.
            assertJoin(processor, Sources.joinedSources(JoinType.FULL, left(), names(),
                    SourceExpressions.eq(col("l", "v"), col("t", "v"))),
                    ImmutableList.of(row(2, "b", "b", 1), row(1, "a", "a", 3)),
                    ImmutableList.of(row(4, "d", null, null), row(null, "n", null, null), row(2, "b2", null, null)),
                    ImmutableList.of(row(null, null, null, 2), row(null, null, "e", 4)));

            // Nested loop: no equality between the sides.
            assertJoin(processor, Sources.joinedSources(JoinType.FULL, left(), right(),
                    SourceExpressions.lt(col("l", "k"), col("r", "k"))),
                    ImmutableList.of(row(1, "a", 2, "x"), row(1, "a", 2, "x2"), row(1, "a", 3, "y"), row(1, "a", 4, "z"),
                            row(2, "b", 3, "y"), row(2, "b", 4, "z"), row(2, "b2", 3, "y"), row(2, "b2", 4, "z")),
                    ImmutableList.of(row(4, "d", null, null), row(null, "n", null, null)),
                    ImmutableList.of(row(null, null, null, "m")));

            // A condition that is always false matches nothing.
            Source other = fixed("o", columns("k"), new Object[] { 2 });
            // A constant false condition matches nothing, so every row on each side appears once
            // as unmatched. This case uses full optimization off.
            assertJoin(processor(false, null, executors), Sources.joinedSources(JoinType.FULL, fixed, other,
                    SourceExpressions.constant(false)), ImmutableList.of(),
                    ImmutableList.of(row(2, "B", null), row(null, "N", null), row(5, "e", null)),
                    ImmutableList.of(row(null, null, 2)));

            // A right join reports its columns in the order of its values.
            try (IRowSet rowSet = processor.execute(processor.optimize(Sources.joinedSources(JoinType.RIGHT, fixed, left(),
                    SourceExpressions.eq(col("f", "k"), col("l", "k")))))) {
                // Columns come left side first (f.k, f.s), then right side (l.k, l.v), the same
                // order as the values in each row.
                assertEquals(ImmutableList.of(col("f", "k"), col("f", "s"), col("l", "k"), col("l", "v")), rowSet.getColumns());
            }
        }
    }

    @Test
    void rowNumbersCountPerWindowAfterStartNumber() throws Exception {
        // Rows alternate between windows "x", "y" and null, so the numbering can be followed per
        // window.
        Source rows = fixed("f", columns("g", "n"), new Object[] { "x", 1 }, new Object[] { "y", 2 }, new Object[] { "x", 3 },
                new Object[] { null, 4 }, new Object[] { "y", 5 }, new Object[] { null, 6 });
        // Numbers within each g window begin at the start value plus one (11) and count up; the
        // two null-g rows share one window.
        Source numbered = Sources.rowNumerator(id("r"), rows, ImmutableList.of(col("f", "g")), SourceExpressions.constant(10));
        // The row-number column is addressed by alias r and SourceIdentifier.rowNumber(), and
        // placed before the source's n column.
        Source projected = project("p", numbered, columns("number", "n"),
                SourceExpressions.column(id("r"), SourceIdentifier.rowNumber()), col("f", "n"));
        for (boolean full : new boolean[] { true, false }) {
            ISourceProcessor processor = processor(full, null, ImmutableMap.of());
            // The numbered source puts the number before the source columns: row 1 ("x") gets 11
            // and row 3 ("x") gets 12.
            assertEquals(ImmutableList.of(row(11, "x", 1), row(11, "y", 2), row(12, "x", 3), row(11, null, 4),
                    row(12, "y", 5), row(12, null, 6)), run(processor, numbered));
            assertEquals(ImmutableList.of(row(11, 1), row(11, 2), row(12, 3), row(11, 4), row(12, 5), row(12, 6)),
                    run(processor, projected));
        }
    }

    /**
     * The values are 1, null and 2. eq, neq and lt all leave out the null row. eq against a null
     * constant matches no row, and only isNull selects it.
     */
    @Test
    void nullNeverEqualsInFilters() throws Exception {
        Source values = fixed("f", columns("k"), new Object[] { 1 }, new Object[] { null }, new Object[] { 2 });
        for (boolean full : new boolean[] { true, false }) {
            ISourceProcessor processor = processor(full, null, ImmutableMap.of());
            assertEquals(ImmutableList.of(row(2)), run(processor, filter(values,
                    SourceExpressions.eq(col("f", "k"), SourceExpressions.constant(2)))));
            // neq 2 keeps 1 but not null, because comparing with null is not true.
            assertEquals(ImmutableList.of(row(1)), run(processor, filter(values,
                    SourceExpressions.neq(col("f", "k"), SourceExpressions.constant(2)))));
            assertEquals(ImmutableList.of(row(1)), run(processor, filter(values,
                    SourceExpressions.lt(col("f", "k"), SourceExpressions.constant(2)))));
            assertEquals(ImmutableList.of(), run(processor, filter(values,
                    SourceExpressions.eq(col("f", "k"), SourceExpressions.null_()))));
            // The cast makes row receive one null element instead of a null varargs array.
            assertEquals(ImmutableList.of(row((Object) null)), run(processor, filter(values,
                    SourceExpressions.isNull(col("f", "k")))));
        }
    }

    /** Checks every join type: inner gives the matched rows, outer ones add the unmatched sides. */
    private static void assertJoin(ISourceProcessor processor, Source full, List<List<Object>> matched,
            List<List<Object>> leftOnly, List<List<Object>> rightOnly) throws Exception {
        // The caller must pass a JoinedSources; its left side, right side and condition are reused
        // for every join type.
        JoinedSources join = (JoinedSources) full;
        for (JoinType type : JoinType.values()) {
            // Expected rows for the type: the matched rows, plus left-only rows for LEFT and FULL
            // and right-only rows for RIGHT and FULL.
            List<List<Object>> expected = new ArrayList<>(matched);
            if (type == JoinType.LEFT || type == JoinType.FULL) {
                expected.addAll(leftOnly);
            }
            if (type == JoinType.RIGHT || type == JoinType.FULL) {
                expected.addAll(rightOnly);
            }
            Source source = Sources.joinedSources(type, join.getLeft(), join.getRight(), join.getCondition());
            // Both lists are sorted, so row order does not matter; the join type name labels a
            // failure.
            assertEquals(sorted(expected), sorted(run(processor, source)), type.toString());
        }
    }

    /**
     * Creates in_memory_left on the first executor, and in_memory_right and in_memory_names on the
     * second. It returns the executors keyed by the default id and SECOND, so table sources find
     * their executor by id.
     */
    private static Map<SqlSourceId, ISqlExecutor> createTables(PostgresqlSqlExecutor first, PostgresqlSqlExecutor second) {
        TestData.createTable(first, "in_memory_left",
                ImmutableList.of("k", PostgresqlTypes.integer(), "v", PostgresqlTypes.text()), LEFT_ROWS);
        TestData.createTable(second, "in_memory_right",
                ImmutableList.of("k", PostgresqlTypes.integer(), "w", PostgresqlTypes.text()), RIGHT_ROWS);
        TestData.createTable(second, "in_memory_names",
                ImmutableList.of("v", PostgresqlTypes.text(), "w", PostgresqlTypes.integer()),
                new Object[] { "b", 1 }, new Object[] { null, 2 }, new Object[] { "a", 3 }, new Object[] { "e", 4 });
        return ImmutableMap.of(SqlSourceId.defaultId(), first, SECOND, second);
    }

    /**
     * Table source l over in_memory_left (k Integer, v String), bound to the default id.
     */
    private static Source left() {
        return Sources.tableSource(id("l"), sqlName("in_memory_left"), ImmutableList.of(sqlName("k"), sqlName("v")),
                ImmutableList.of(Integer.class, String.class), SqlSourceId.defaultId());
    }

    /**
     * Table source r over in_memory_right (k Integer, w String), bound to SECOND.
     */
    private static Source right() {
        return Sources.tableSource(id("r"), sqlName("in_memory_right"), ImmutableList.of(sqlName("k"), sqlName("w")),
                ImmutableList.of(Integer.class, String.class), SECOND);
    }

    /**
     * Table source t over in_memory_names (v String, w Integer), also bound to SECOND, so joins
     * between t and l cross source ids.
     */
    private static Source names() {
        return Sources.tableSource(id("t"), sqlName("in_memory_names"), ImmutableList.of(sqlName("v"), sqlName("w")),
                ImmutableList.of(String.class, Integer.class), SECOND);
    }

    /**
     * Builds a processor with the given optimization flag. The collator is set only when one is
     * given, so a null argument leaves the settings default in place.
     */
    private static ISourceProcessor processor(boolean fullOptimization, Collator collator,
            Map<SqlSourceId, ISqlExecutor> executors) {
        SourceSettings.Builder settings = SourceSettings.builder().setFullOptimization(fullOptimization);
        if (collator != null) {
            settings.setCollator(collator);
        }
        return new SourceProcessorFactory().create(settings.build(), executors, Collections.emptyMap(),
                Collections.emptyMap(), null);
    }

    /**
     * An English collator at TERTIARY strength, which separates strings by case and accent as well
     * as by base letter.
     */
    private static Collator tertiary() {
        Collator collator = Collator.getInstance(Locale.ENGLISH);
        collator.setStrength(Collator.TERTIARY);
        return collator;
    }

    private static ImmutableList<SourceIdentifier> columns(String... names) {
        return Sources.columns(names);
    }

    /**
     * A column reference: the source alias and the column name, both turned into identifiers by
     * id.
     */
    private static ColumnSourceExpression col(String alias, String name) {
        return SourceExpressions.column(id(alias), id(name));
    }

    private static SourceExpression aggregate(SourceAggregateFunction function) {
        return SourceExpressions.aggregate(function);
    }

    private static List<OrderedSource.OrderBy> by(SourceExpression column, Order order) {
        return ImmutableList.of(Sources.orderBy(column, order));
    }

    /**
     * A fixed-data source; each Object[] is one row, with values in the order of the columns list.
     */
    private static Source fixed(String alias, List<SourceIdentifier> columns, Object[]... rows) {
        return Sources.fixedDataSource(id(alias), columns, Arrays.asList(rows));
    }

    /**
     * A projection under the given alias; the i-th expression fills the i-th column.
     */
    private static Source project(String alias, Source source, List<SourceIdentifier> columns,
            SourceExpression... expressions) {
        return Sources.projectionSource(id(alias), source, Sources.orderedColumns(columns, Arrays.asList(expressions)));
    }

    private static Source filter(Source source, BooleanSourceExpression condition) {
        return Sources.filteredSource(source, condition);
    }

    /**
     * Optimizes the source, executes the result and collects its rows, so each case covers both
     * steps.
     */
    private static List<List<Object>> run(ISourceProcessor processor, Source source) throws Exception {
        return rows(processor.execute(processor.optimize(source)));
    }

    /**
     * Sorts a copy by each row's toString, such as "[2, b, 2, x]", giving an order that does not
     * depend on the order rows were produced.
     */
    private static List<List<Object>> sorted(List<List<Object>> rows) {
        List<List<Object>> result = new ArrayList<>(rows);
        result.sort(Comparator.comparing(Object::toString));
        return result;
    }
}
