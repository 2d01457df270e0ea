/*
 * Builds a per-customer order report. It creates and fills a PostgreSQL table of orders, then
 * describes a source tree that inner-joins those orders with three fixed customer rows, keeps
 * amounts above 10, and groups by customer name with a sum and a row count. The tree is ordered by
 * total, descending, then optimized and executed by a source processor, and each resulting row is
 * printed. main owns the executor, an in-memory store and temporary table storage for the whole
 * run, and createOrders must run before execution so that the queried table exists.
 */
package com._1c.dmf.example;

import com._1c.dmf.nosql.INoSqlStore;
import com._1c.dmf.nosql.memory.InMemoryNoSqlStore;
import com._1c.dmf.source.CustomSourceId;
import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.JoinedSources.JoinType;
import com._1c.dmf.source.NoSqlStoreId;
import com._1c.dmf.source.OrderedSource.Order;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.Sources;
import com._1c.dmf.source.SqlSourceId;
import com._1c.dmf.source.aggregate.SourceAggregateFunctions;
import com._1c.dmf.source.expression.SourceExpressions;
import com._1c.dmf.sourceframework.CustomSourceFilter;
import com._1c.dmf.sourceframework.ICustomSourceConnection;
import com._1c.dmf.sourceframework.ISourceProcessor;
import com._1c.dmf.sourceframework.ITemporaryTableStorage;
import com._1c.dmf.sourceframework.SourceProcessorFactory;
import com._1c.dmf.sourceframework.TemporaryTableStorageFactory;
import com._1c.dmf.sourceframework.settings.SourceSettings;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlType;
import com._1c.dmf.sql.expressions.SqlExpressions;
import com._1c.dmf.sql.operators.SqlOperators;
import com._1c.dmf.sql.operators.TableDescription;
import com._1c.dmf.sql.types.postgresql.PostgresqlTypes;
import com._1c.dmf.sqlframework.postgresql.PostgresqlSqlExecutor;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Totals of the orders in a PostgreSQL table per customer of a fixed list: the table is joined with
 * the fixed rows, filtered, grouped and ordered, then optimized and executed. PostgreSQL settings
 * come from SOURCEFRAMEWORK_PG_URL, SOURCEFRAMEWORK_PG_USER and SOURCEFRAMEWORK_PG_PASSWORD.
 */
public final class Example {

    /**
     * Only static members are used, so no instance is ever created.
     */
    private Example() {
    }

    public static void main(String[] args) throws Exception {
        // The three resources are closed in reverse order when the block ends, after the row set
        // of the inner try has already been closed.
        try (PostgresqlSqlExecutor executor = new PostgresqlSqlExecutor();
                INoSqlStore store = new InMemoryNoSqlStore();
                ITemporaryTableStorage temporaryTables = new TemporaryTableStorageFactory().create()) {
            // Runs first because the source tree reads example_orders, which this call drops and
            // recreates.
            createOrders(executor);
            // Each map ties an identifier to a connection; the table source below names
            // SqlSourceId.defaultId(), so it is read through this executor.
            ISourceProcessor processor = new SourceProcessorFactory().create(SourceSettings.DEFAULT_SETTINGS,
                    ImmutableMap.of(SqlSourceId.defaultId(), executor), ImmutableMap.of(NoSqlStoreId.of("store"), store),
                    ImmutableMap.of(CustomSourceId.of("regions"), new Regions()), temporaryTables);

            // The ordering refers to column total of the group-by source named totals, so it must
            // match the identifiers given in totalsPerCustomer.
            Source tree = Sources.orderedSource(totalsPerCustomer(), ImmutableList.of(
                    Sources.orderBy(SourceExpressions.column(id("totals"), id("total")), Order.DESC)));
            // With the five rows inserted by createOrders, the loop prints two groups: Bob with
            // 40.00 in 1 order first, then Ann with 37.50 in 2 orders; Eve has none.
            try (IRowSet rows = processor.execute(processor.optimize(tree))) {
                while (rows.next()) {
                    IRow row = rows.getRow();
                    System.out.println(row.getObject(0) + ": " + row.getObject(1) + " in " + row.getObject(2) + " orders");
                }
            }
        }
    }

    /**
     * Builds the unordered tree in four layers: table, join with fixed rows, filter, group-by;
     * main adds the ordering on top.
     */
    private static Source totalsPerCustomer() {
        // The Java classes Integer and BigDecimal follow the integer and numeric(10, 2) columns
        // that createOrders declares, in the same order as the column names.
        Source orders = Sources.tableSource(id("orders"), SqlIdentifier.name("example_orders"),
                ImmutableList.of(SqlIdentifier.name("customer_id"), SqlIdentifier.name("amount")),
                ImmutableList.of(Integer.class, BigDecimal.class), SqlSourceId.defaultId());
        // Ids 1 to 3 are the customer_id values inserted by createOrders.
        Source customers = Sources.fixedDataSource(id("customers"), ImmutableList.of(id("id"), id("name")),
                ImmutableList.of(new Object[] { 1, "Ann" }, new Object[] { 2, "Bob" }, new Object[] { 3, "Eve" }));
        // An inner join drops customers with no remaining orders, so a customer only appears if
        // some order survives the filter.
        Source joined = Sources.joinedSources(JoinType.INNER, orders, customers, SourceExpressions.eq(
                SourceExpressions.column(id("orders"), id("customer_id")), SourceExpressions.column(id("customers"), id("id"))));
        // Strictly greater than 10, so 5.00 and 8.00 are dropped; Eve's only order is 8.00, so Eve
        // disappears from the result.
        Source filtered = Sources.filteredSource(joined, SourceExpressions.gt(
                SourceExpressions.column(id("orders"), id("amount")), SourceExpressions.constant(new BigDecimal("10"))));
        // Produces total as the sum of amount and orders as the row count for each customer name;
        // for Ann that is 25.00 + 12.50 = 37.50 over 2 rows.
        return Sources.groupBySource(id("totals"), filtered,
                Sources.orderedColumns(ImmutableList.of(id("total"), id("orders")), ImmutableList.of(
                        SourceAggregateFunctions.sum(SourceExpressions.column(id("orders"), id("amount"))),
                        SourceAggregateFunctions.countRows())),
                Sources.orderedColumns(ImmutableList.of(id("name")),
                        ImmutableList.of(SourceExpressions.column(id("customers"), id("name")))));
    }

    /**
     * Resets example_orders to five known rows on every run, so the printed totals stay the same
     * across reruns.
     */
    private static void createOrders(PostgresqlSqlExecutor executor) {
        TableDescription table = SqlOperators.tableDescription(null, SqlIdentifier.name("example_orders"), false);
        List<SqlIdentifier> columns = ImmutableList.of(SqlIdentifier.name("customer_id"), SqlIdentifier.name("amount"));
        SqlType integer = PostgresqlTypes.integer();
        SqlType amount = PostgresqlTypes.numeric(10, 2);
        // Drops any earlier table first, so the rows of an earlier run do not add to the totals.
        executor.execute(SqlOperators.dropTable(table, true));
        executor.execute(SqlOperators.createTable(table, ImmutableList.of(
                SqlOperators.column(columns.get(0), SqlOperators.columnDefinition(integer, false)),
                SqlOperators.column(columns.get(1), SqlOperators.columnDefinition(amount, false))), ImmutableList.of(), false));
        // Amounts are written as strings and turned into BigDecimal below, so values such as 12.50
        // are stored exactly at scale 2.
        Object[][] orders = { { 1, "25.00" }, { 2, "5.00" }, { 1, "12.50" }, { 2, "40.00" }, { 3, "8.00" } };
        for (Object[] order : orders) {
            // One insert statement per order, with constants typed to match the column definitions
            // above.
            executor.execute(SqlOperators.insert(table, columns, ImmutableList.of(SqlExpressions.constant(integer, order[0]),
                    SqlExpressions.constant(amount, new BigDecimal((String)order[1])))));
        }
    }

    /**
     * Shorthand for the source identifiers used throughout the tree.
     */
    private static SourceIdentifier id(String name) {
        return SourceIdentifier.sourceName(name);
    }

    /**
     * A custom source of the caller's: regions by name, none filterable.
     */
    private static final class Regions implements ICustomSourceConnection {

        /**
         * An empty list means no column set can be handed to the connection as a filter.
         */
        @Override
        public List<Set<SourceIdentifier>> getFilterableColumns() {
            return ImmutableList.of();
        }

        @Override
        public Iterator<Object[]> executeQuery(List<SourceIdentifier> columnNames, CustomSourceFilter filter,
                Object[] values, Object source) {
            // Ignores its column names, filter, values and source, and returns the same two
            // one-column rows on every call.
            return ImmutableList.of(new Object[] { "North" }, new Object[] { "South" }).iterator();
        }
    }
}
