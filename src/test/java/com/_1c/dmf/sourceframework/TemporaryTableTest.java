/*
 * Copies rows into temporary tables and reads them back through a temporary table source. In one
 * case an ITemporaryTableStorage holds the rows; in the other they sit in a PostgreSQL table
 * reached through an executor mapped to the default SQL source id. Each test builds one processor
 * around a storage and reuses it, so a table made by one execution is visible to the next. The
 * last test also checks that once the storage is closed, reading its table gives no rows.
 */
package com._1c.dmf.sourceframework;

import static com._1c.dmf.sourceframework.TestData.id;
import static com._1c.dmf.sourceframework.TestData.row;
import static com._1c.dmf.sourceframework.TestData.rows;
import static com._1c.dmf.sourceframework.TestData.sqlName;
import static com._1c.dmf.source.expression.SourceExpressions.column;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com._1c.dmf.source.CreateTemporarySqlTableSource;
import com._1c.dmf.source.OrderedSource;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.Sources;
import com._1c.dmf.source.SqlSourceId;
import com._1c.dmf.sourceframework.settings.SourceSettings;
import com._1c.dmf.sql.operators.SqlOperators;
import com._1c.dmf.sql.types.postgresql.PostgresqlTypes;
import com._1c.dmf.sqlframework.ISqlExecutor;
import com._1c.dmf.sqlframework.postgresql.PostgresqlSqlExecutor;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TemporaryTableTest {

    /**
     * The processor gets default settings, the given executors by SQL source id, two empty maps
     * and the storage. The create and the read must share this one processor, since the table
     * lives in the storage it was given.
     */
    private static ISourceProcessor processor(Map<SqlSourceId, ISqlExecutor> executors, ITemporaryTableStorage storage) {
        return new SourceProcessorFactory().create(SourceSettings.DEFAULT_SETTINGS, executors,
                Collections.emptyMap(), Collections.emptyMap(), storage);
    }

    private static Source fruits() {
        return Sources.fixedDataSource(id("f"), Sources.columns("name", "qty"),
                ImmutableList.of(new Object[] { "apple", 3 }, new Object[] { "pear", 5 }));
    }

    private static Source read(String table, SqlSourceId sqlSourceId) {
        return Sources.temporaryTableSource(id("t"), id(table), Sources.orderedColumns(Sources.columns("name", "qty"),
                ImmutableList.<Class<?>>of(String.class, Integer.class)), sqlSourceId);
    }

    /**
     * Executes a source only for its effect: its rows are read to the end and dropped, and the row
     * set is closed.
     */
    private static void run(ISourceProcessor processor, Source source) throws Exception {
        rows(processor.execute(processor.optimize(source)));
    }

    @Test
    void rowsStoredInStorageAreReadBack() throws Exception {
        try (ITemporaryTableStorage storage = new TemporaryTableStorageFactory().create()) {
            ISourceProcessor processor = processor(Collections.emptyMap(), storage);
            // With no SQL source id and no executors, the storage is the only place that can keep
            // these rows.
            run(processor, Sources.createTemporaryTable(fruits(), id("fruits"), null, null));

            assertEquals(ImmutableList.of(row("apple", 3), row("pear", 5)),
                    rows(processor.execute(processor.optimize(read("fruits", null)))));
        }
    }

    @Test
    void rowsStoredInSqlTemporaryTableAreReadBack() throws Exception {
        try (PostgresqlSqlExecutor executor = new PostgresqlSqlExecutor();
                ITemporaryTableStorage storage = new TemporaryTableStorageFactory().create()) {
            ISourceProcessor processor = processor(ImmutableMap.of(SqlSourceId.defaultId(), executor), storage);
            // One column definition per source column, in order: text for name, integer for qty.
            run(processor, Sources.createTemporaryTable(fruits(), id("temporary_table_fruits"), SqlSourceId.defaultId(),
                    ImmutableList.of(SqlOperators.columnDefinition(PostgresqlTypes.text(), true),
                            SqlOperators.columnDefinition(PostgresqlTypes.integer(), true))));

            // Ordering by name puts apple before pear, matching the expected list; without an
            // ORDER BY, a SQL table's row order is not fixed.
            assertEquals(ImmutableList.of(row("apple", 3), row("pear", 5)), rows(processor.execute(processor.optimize(
                    Sources.orderedSource(read("temporary_table_fruits", SqlSourceId.defaultId()), ImmutableList.of(
                            Sources.orderBy(column(id("t"), id("name")), OrderedSource.Order.ASC)))))));
        }
    }

    @Test
    void sqlSourceIsCopiedBySelectInto() throws Exception {
        try (PostgresqlSqlExecutor executor = new PostgresqlSqlExecutor();
                ITemporaryTableStorage storage = new TemporaryTableStorageFactory().create()) {
            TestData.createTable(executor, "temporary_table_stock",
                    ImmutableList.of("name", PostgresqlTypes.text(), "qty", PostgresqlTypes.integer()),
                    new Object[] { "plum", 7 });
            ISourceProcessor processor = processor(ImmutableMap.of(SqlSourceId.defaultId(), executor), storage);
            Source stock = Sources.tableSource(id("s"), sqlName("temporary_table_stock"),
                    ImmutableList.of(sqlName("name"), sqlName("qty")), ImmutableList.of(String.class, Integer.class));

            // The source here is itself a SQL table on the same id, so optimizing yields a
            // CreateTemporarySqlTableSource, which the next line checks; executing it makes the
            // copy.
            Source create = processor.optimize(
                    Sources.createTemporaryTable(stock, id("temporary_table_copy"), SqlSourceId.defaultId(), null));
            assertInstanceOf(CreateTemporarySqlTableSource.class, create);
            rows(processor.execute(create));

            assertEquals(ImmutableList.of(row("plum", 7)),
                    rows(processor.execute(processor.optimize(read("temporary_table_copy", SqlSourceId.defaultId())))));
        }
    }

    @Test
    void manyRowsAreSerializedAndFreedOnClose() throws Exception {
        List<Object[]> data = new ArrayList<>();
        // Builds 20,005 rows, each ("n" + i, i), so the last is ("n20004", 20004) at index 20,004.
        for (int i = 0; i < 20_005; i++) {
            data.add(new Object[] { "n" + i, i });
        }
        // Not in try-with-resources, because the test closes the storage itself partway through.
        ITemporaryTableStorage storage = new TemporaryTableStorageFactory().create();
        ISourceProcessor processor = processor(Collections.emptyMap(), storage);
        run(processor, Sources.createTemporaryTable(
                Sources.fixedDataSource(id("f"), Sources.columns("name", "qty"), data), id("big"), null, null));

        List<List<Object>> read = rows(processor.execute(processor.optimize(read("big", null))));
        assertEquals(20_005, read.size());
        assertEquals(row("n20004", 20_004), read.get(20_004));

        storage.close();
        // After close, reading the same table gives an empty list rather than failing.
        assertEquals(ImmutableList.of(), rows(processor.execute(processor.optimize(read("big", null)))));
    }
}
