/*
 * Tests CloneSqlSourceVisitor and SqlSourceAggregator. A visitor subclass that rewrites constants
 * is first run against PostgreSQL, to show that its copy still executes and carries the change.
 * Then a tree built by Zoo must clone to an equal tree. With its constants shifted by 1000, the
 * clone must also equal the tree that Zoo builds from offset 1000. The aggregator test folds the
 * same tree into one weighted count.
 */
package com._1c.dmf.sourceframework;

import static com._1c.dmf.sourceframework.TestData.id;
import static com._1c.dmf.sourceframework.TestData.row;
import static com._1c.dmf.sourceframework.TestData.rows;
import static com._1c.dmf.sourceframework.TestData.sqlName;
import static com._1c.dmf.source.expression.SourceExpressions.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com._1c.dmf.source.ColumnNameAndClass;
import com._1c.dmf.source.CustomSourceId;
import com._1c.dmf.source.JoinedSources;
import com._1c.dmf.source.NoSqlFixedSource;
import com._1c.dmf.source.NoSqlOrderOptions;
import com._1c.dmf.source.NoSqlStoreId;
import com._1c.dmf.source.OrderedSource;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.Sources;
import com._1c.dmf.source.SqlSourceId;
import com._1c.dmf.source.aggregate.SourceAggregateFunctions;
import com._1c.dmf.source.expression.BooleanSourceExpression;
import com._1c.dmf.source.expression.DbEngDateTimeConvertSourceExpression;
import com._1c.dmf.sourceframework.visitor.CloneSqlSourceVisitor;
import com._1c.dmf.sourceframework.visitor.SqlSourceAggregator;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.expressions.SqlExpressions;
import com._1c.dmf.sql.operators.SqlOperators;
import com._1c.dmf.sql.operators.TableReference;
import com._1c.dmf.sql.types.postgresql.PostgresqlTypes;
import com._1c.dmf.sqlframework.postgresql.PostgresqlSqlExecutor;
import com._1c.dmf.sqlframework.visitor.BaseSqlAggregator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;

import java8.util.function.Function;

import org.junit.jupiter.api.Test;
import org.threeten.bp.temporal.ChronoField;

class VisitorTest {

    /**
     * Held in static fields so that two trees built apart share the same function objects; lambdas
     * compare by identity, so fresh ones would make otherwise equal trees unequal.
     */
    private static final Function<Object[], Object> FUNCTION = args -> args[0];
    private static final Function<Object, Object> COMPOSED = arg -> arg;

    /**
     * Builds a tree in which every source constant is a different number (offset, offset + 1, ...), so
     * a swapped or lost part shows.
     */
    private static final class Zoo {
        final int offset;
        /**
         * Number of c() calls so far; after tree() it is the count of constants this Zoo handed
         * out, which the aggregator test reads.
         */
        int constants;

        Zoo(int offset) {
            this.offset = offset;
        }

        /**
         * Returns the offset plus the call count, so Zoo(1000) gives 1000, 1001, 1002, and so on.
         * Java evaluates arguments left to right, so trees built by two Zoos line up call for call
         * and differ only by the offset.
         */
        SourceExpression c() {
            return constant(offset + constants++);
        }

        BooleanSourceExpression b() {
            return eq(c(), c());
        }

        /**
         * Arguments that take no c() (column, the NoSQL column precursor, null_ and createUUID)
         * leave the count unchanged; sub enters only through scalar.
         */
        List<SourceExpression> expressions(Source sub) {
            return ImmutableList.of(assert_(b(), c()), sourceFunction(ImmutableList.of(c()), FUNCTION, Integer.class),
                    compose(c(), COMPOSED, Integer.class), cast(c(), String.class),
                    castArray(c(), 3, true, PostgresqlTypes.varchar(3)), castNumeric(c(), 5, 2, null),
                    column(id("a"), id("x")),
                    noSqlColumnPrecursorSourceExpression(id("np"), new ColumnNameAndClass("k", Long.class)),
                    null_(), scalar(sub), substring(c(), c(), c()), concat(c(), c()), leftPad(c(), 4, '0'),
                    rightPad(c(), 4, ' '), plus(c(), c()), min(c(), c()), max(c(), c()), subtract(c(), c()),
                    multiply(c(), c()), divide(c(), c()), modulo(c(), c()), round(c(), 2), floor(c()),
                    truncate(c(), c()), positive(c()), negative(c()),
                    case_(ImmutableList.of(when(b(), c()), when(b(), c())), c()),
                    case_(c(), ImmutableList.of(searchWhen(c(), c())), null), coalesce(c(), c()), date(c()),
                    dateTimePart(c(), ChronoField.YEAR), dateDiff(ChronoField.DAY_OF_MONTH, c(), c()),
                    dateAdd(ChronoField.HOUR_OF_DAY, c(), c()), atTimeZone(c(), c()),
                    dbEngDateTimeConvert(c(), DbEngDateTimeConvertSourceExpression.ConversionType.DECIMAL_AS_TIME, 3),
                    rightTrim(c()), toLower(c()), dateTime(c(), c(), c(), c(), c(), c(), c()), createUUID(),
                    castToDate(c()), castToDateTime(c()), castToTime(c()), length(c()),
                    guardedValue(b(), c(), c()), castToBool(c()));
        }

        /**
         * The given source is placed three times, under in, exists and notExists; tree() passes
         * its SQL source here, and this is the only place that source enters the tree.
         */
        BooleanSourceExpression condition(Source sub) {
            return and(or(b(), constant(true)), and(and(not(neq(c(), c())), and(gt(c(), c()), gte(c(), c()))),
                    and(and(lt(c(), c()), lte(c(), c())), and(and(isNull(c()), notNull(c())),
                            and(and(in(c(), ImmutableList.of(c(), c())), in(c(), sub)),
                                    and(and(exists(sub), notExists(sub)), like(c(), c(), c())))))));
        }

        /**
         * One column x holding the single row 1; the alias tells the copies apart.
         */
        Source fixed(String alias) {
            return Sources.fixedDataSource(id(alias), Sources.columns("x"), ImmutableList.of(new Object[] { 1 }));
        }

        /** One tree holding every kind of source, expression and aggregate. */
        Source tree() {
            TableReference goods = SqlOperators.table(sqlName("goods"));
            // Mixes both layers: a SQL select that adds the SQL constant 7 to parameter p, whose
            // value is a source constant from c().
            Source sql = Sources.sqlSource(id("q"), SqlOperators.select(ImmutableList.of(
                    SqlOperators.assign(sqlName("v"), SqlExpressions.plus(SqlExpressions.constant(PostgresqlTypes.integer(), 7),
                            SqlExpressions.param(sqlName("p"))))), SqlOperators.from(goods)),
                    ImmutableList.of(Integer.class), ImmutableList.of(Sources.paramInfo(sqlName("p"), c())),
                    SqlSourceId.defaultId());
            Source table = Sources.tableSource(id("t"), sqlName("goods"), ImmutableList.of(sqlName("name")),
                    ImmutableList.of(String.class));
            // A projection over fixed a, filtered by the full condition, which carries the SQL
            // source.
            Source projection = Sources.projectionSource(id("p"), Sources.filteredSource(fixed("a"), condition(sql)),
                    Sources.orderedColumns(Sources.columns("e"), ImmutableList.of(c())));
            // Every aggregate function, a key k, and a boolean built by b() as the last argument.
            Source grouped = Sources.groupBySource(id("g"), fixed("b"), Sources.orderedColumns(
                    Sources.columns("avg", "count", "rows", "min", "max", "sum"),
                    ImmutableList.of(SourceAggregateFunctions.avg(c(), true), SourceAggregateFunctions.count(c(), false),
                            SourceAggregateFunctions.countRows(), SourceAggregateFunctions.min(c()),
                            SourceAggregateFunctions.max(c()), SourceAggregateFunctions.sum(c(), true))),
                    Sources.orderedColumns(Sources.columns("k"), ImmutableList.of(c())), b());
            Source nitrite = Sources.nitriteSource(id("n"), NoSqlStoreId.of("s"), Sources.orderedColumns(
                    Sources.columns("k"), ImmutableList.of(new ColumnNameAndClass("k", Long.class))), null,
                    NoSqlOrderOptions.orderOptions("k", true, 0, -1));
            // Gathers the remaining kinds in one union. It holds a custom source, a NoSQL
            // precursor over the Nitrite source, Xodus, NoSQL fixed, a temporary table read and
            // create, a create-temporary-SQL-table whose select holds the SQL constant 8, a group
            // over the dual source, and an empty source.
            Source others = Sources.unionAll(id("u"), ImmutableList.of(
                    Sources.customSource(id("cs"), CustomSourceId.of("c"), Sources.orderedColumns(Sources.columns("x"),
                            ImmutableList.<Class<?>>of(Integer.class)), ImmutableList.of(c()),
                            Sources.orderedColumns(Sources.columns("x"), ImmutableList.of(c())), "data"),
                    Sources.noSqlSourcePrecursor(id("np"), nitrite),
                    Sources.xodusSource(id("xs"), NoSqlStoreId.of("s"), Sources.orderedColumns(ImmutableList.of(),
                            ImmutableList.of()), null, null),
                    Sources.noSqlFixedSource(ImmutableList.of(new NoSqlFixedSource.Document(ImmutableMap.of("k", 1L)))),
                    Sources.temporaryTableSource(id("tt"), id("tmp"), Sources.orderedColumns(Sources.columns("x"),
                            ImmutableList.<Class<?>>of(Integer.class)), null),
                    Sources.createTemporaryTable(table, id("tmp"), SqlSourceId.defaultId(),
                            ImmutableList.of(SqlOperators.columnDefinition(PostgresqlTypes.text(), true))),
                    Sources.createTemporarySqlTable(SqlOperators.select(ImmutableList.of(SqlOperators.assign(
                            sqlName("w"), SqlExpressions.constant(PostgresqlTypes.integer(), 8))),
                            SqlOperators.tableDescription(null, sqlName("tmp2"), true), SqlOperators.dual(), null,
                            SqlOperators.groupBy(ImmutableList.of()), null, ImmutableList.of(), false, null, null),
                            SqlSourceId.defaultId()),
                    Sources.groupBySource(Sources.dualSource(), ImmutableList.of(c())),
                    Sources.emptySource(ImmutableList.of(column(id("e"), id("x"))))));
            // A left join of the distinct projection with a full join of the group and the union;
            // each join has its own b() condition.
            Source all = Sources.joinedSources(JoinedSources.JoinType.LEFT, Sources.distinctSource(projection),
                    Sources.joinedSources(JoinedSources.JoinType.FULL, grouped, others, b()), b());
            // The outermost layers: a projection with every expression kind over fixed sub, two
            // orderings, a row numerator, and then offset and limit sources given 2 and 3.
            return Sources.limitedSource(Sources.sourceWithOffset(Sources.rowNumerator(id("r"),
                    Sources.orderedSource(Sources.projectionSource(id("all"), all, Sources.orderedColumns(
                            Sources.columns("v"), expressions(fixed("sub")))), ImmutableList.of(
                            Sources.orderBy(c(), OrderedSource.Order.ASC), Sources.orderBy(c(), OrderedSource.Order.DESC))),
                    ImmutableList.of(c()), c()), 2), 3);
        }
    }

    @Test
    void cloneVisitorCopiesATreeAndASubclassChangesOnePart() throws Exception {
        try (PostgresqlSqlExecutor executor = new PostgresqlSqlExecutor()) {
            TestData.createTable(executor, "visitor_items", ImmutableList.of("n", PostgresqlTypes.integer()),
                    new Object[] { 1 }, new Object[] { 2 });
            ISourceProcessor processor = new SourceProcessorFactory().create(executor);
            // Without the rewrite, this filter keeps only the row with n = 1.
            Source items = Sources.filteredSource(Sources.tableSource(id("i"), sqlName("visitor_items"),
                    ImmutableList.of(sqlName("n")), ImmutableList.of(Integer.class)), eq(column(id("i"), id("n")), constant(1)));
            // Replaces every constant, including the 1 in the filter, with 2, so the copy selects
            // the other row.
            Source changed = new CloneSqlSourceVisitor() {
                @Override
                protected SourceExpression visitConstSourceExpression(Object value) {
                    return constant(2);
                }
            }.visit(items);

            assertEquals(ImmutableList.of(row(2)), rows(processor.execute(processor.optimize(changed))));
        }
        Source tree = new Zoo(0).tree();
        // With no override, every part must come back equal, which exercises the visitor on each
        // kind the tree holds.
        assertEquals(tree, new CloneSqlSourceVisitor().visit(tree));
        Source renumbered = new CloneSqlSourceVisitor() {
            @Override
            protected SourceExpression visitConstSourceExpression(Object value) {
                // Constant k becomes 1000 + k, which is what Zoo(1000) builds at the same place,
                // because it makes the same calls in the same order.
                return constant((Integer) value + 1000);
            }
        }.visit(tree);
        assertEquals(new Zoo(1000).tree(), renumbered);
    }

    @Test
    void aggregatorFoldsEverySourceAndSqlPart() {
        // The weights keep the three counts apart in decimal places while each stays below 1000.
        // For example, 5 identifiers, 4 SQL constants and N source constant visits sum to
        // 5,004,000 + N.
        Zoo zoo = new Zoo(0);
        Source tree = zoo.tree();
        // Counts the source constants (1), and through the SQL aggregator the SQL constants (1000) and
        // identifiers (1000000).
        BaseSqlAggregator<Integer> sql = new BaseSqlAggregator<Integer>(0, Integer::sum) {
            @Override
            protected Integer visitSqlIdentifier(SqlIdentifier identifier) {
                return 1_000_000;
            }

            @Override
            protected Integer visitConstantSqlExpression(Integer visitedType, Object value) {
                return 1000;
            }
        };
        // The source-level aggregator is given sql, so SQL parts inside sources are counted
        // through sql's overrides.
        int counted = new SqlSourceAggregator<Integer>(sql) {
            @Override
            protected Integer visitConstSourceExpression(Object value) {
                return 1;
            }
        }.visit(tree);

        // The SQL source is met three times (in, exists, not exists): its parameter's constant and name
        // and its SQL constant count thrice; the table source gives its name and column.
        assertEquals(5 * 1_000_000 + (3 + 1) * 1000 + zoo.constants + 2, counted);
    }
}
