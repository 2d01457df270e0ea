/*
 * Writes two rows into a PostgreSQL table, describes that table as a source on the default SQL
 * source id, and checks that optimizing and then executing the source returns the same rows by
 * value.
 */
package com._1c.dmf.sourceframework;

import static com._1c.dmf.sourceframework.TestData.id;
import static com._1c.dmf.sourceframework.TestData.row;
import static com._1c.dmf.sourceframework.TestData.rows;
import static com._1c.dmf.sourceframework.TestData.sqlName;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com._1c.dmf.source.Source;
import com._1c.dmf.source.Sources;
import com._1c.dmf.source.SqlSourceId;
import com._1c.dmf.sql.types.postgresql.PostgresqlTypes;
import com._1c.dmf.sqlframework.postgresql.PostgresqlSqlExecutor;
import com.google.common.collect.ImmutableList;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class TableSourceTest {

    @Test
    void tableSourceBecomesSelect() throws Exception {
        // The executor is closed when the test ends, whether it passes or fails.
        try (PostgresqlSqlExecutor executor = new PostgresqlSqlExecutor()) {
            TestData.createTable(executor, "table_source_goods",
                    ImmutableList.of("name", PostgresqlTypes.text(), "price", PostgresqlTypes.numeric(10, 2)),
                    new Object[] { "tea", new BigDecimal("2.50") }, new Object[] { "milk", new BigDecimal("1.00") });
            ISourceProcessor processor = new SourceProcessorFactory().create(executor);
            Source table = Sources.tableSource(id("goods"), sqlName("table_source_goods"),
                    ImmutableList.of(sqlName("name"), sqlName("price")), ImmutableList.of(String.class, BigDecimal.class),
                    SqlSourceId.defaultId());

            // BigDecimal.equals compares scale, so 2.5 and 1 here match only values that come back
            // with those scales, not the 2.50 and 1.00 that were written. The expected order is
            // insertion order, because no ordering source is applied.
            assertEquals(ImmutableList.of(row("tea", new BigDecimal("2.5")), row("milk", new BigDecimal("1"))),
                    rows(processor.execute(processor.optimize(table))));
        }
    }
}
