/*
 * Runs a projection over a PostgreSQL table through processors made by each
 * SourceProcessorFactory.create form, and checks how SourceSettings change what optimize returns.
 * Every processor must still give the same rows. Both tests build the table with createGoods and
 * select from it with goods.
 */
package com._1c.dmf.sourceframework;

import static com._1c.dmf.source.expression.SourceExpressions.and;
import static com._1c.dmf.source.expression.SourceExpressions.constant;
import static com._1c.dmf.source.expression.SourceExpressions.eq;
import static com._1c.dmf.source.expression.SourceExpressions.gt;
import static com._1c.dmf.source.expression.SourceExpressions.toLower;
import static com._1c.dmf.sourceframework.SqlSourceTest.SECOND;
import static com._1c.dmf.sourceframework.SqlSourceTest.col;
import static com._1c.dmf.sourceframework.SqlSourceTest.select;
import static com._1c.dmf.sourceframework.TestData.id;
import static com._1c.dmf.sourceframework.TestData.row;
import static com._1c.dmf.sourceframework.TestData.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com._1c.dmf.source.FilteredSource;
import com._1c.dmf.source.ProjectionSource;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.Sources;
import com._1c.dmf.source.SqlSource;
import com._1c.dmf.source.SqlSourceId;
import com._1c.dmf.source.expression.BooleanSourceExpression;
import com._1c.dmf.source.expression.ToLowerSourceExpression;
import com._1c.dmf.sourceframework.settings.SourceSettings;
import com._1c.dmf.sql.types.postgresql.PostgresqlTypes;
import com._1c.dmf.sqlframework.postgresql.PostgresqlSqlExecutor;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

class ProcessorSettingsTest {

    private static void createGoods(PostgresqlSqlExecutor executor) {
        // Two names differ only in case and the prices straddle 1, so the filter on price and
        // lower-cased name in the settings test keeps exactly one row.
        TestData.createTable(executor, "processor_settings_goods",
                ImmutableList.of("name", PostgresqlTypes.text(), "price", PostgresqlTypes.numeric(10, 2)),
                new Object[] { "Tea", new BigDecimal("2.50") }, new Object[] { "tea", new BigDecimal("0.50") },
                new Object[] { "milk", new BigDecimal("1.00") });
    }

    private static Source goods(SqlSourceId server) {
        return select("g", "processor_settings_goods", server, "name", String.class, "price", BigDecimal.class);
    }

    @Test
    void eachCreateFormRunsTheSourcesOfItsServers() throws Exception {
        try (PostgresqlSqlExecutor executor = new PostgresqlSqlExecutor()) {
            createGoods(executor);
            // BigDecimal.equals compares scale, so these expectations require the read prices to
            // equal 2.5, 0.5 and 1, not the stored 2.50, 0.50 and 1.00.
            List<List<Object>> all = ImmutableList.of(row("Tea", new BigDecimal("2.5")),
                    row("tea", new BigDecimal("0.5")), row("milk", new BigDecimal("1")));
            SourceProcessorFactory factory = new SourceProcessorFactory();

            // The single-executor form serves the default server id, while the map forms serve
            // whatever ids they are given, here SECOND.
            ISourceProcessor single = factory.create(executor);
            ISourceProcessor byId = factory.create(ImmutableMap.of(SECOND, executor));
            ISourceProcessor full = factory.create(SourceSettings.builder().build(), ImmutableMap.of(SECOND, executor),
                    ImmutableMap.of(), ImmutableMap.of(), null);

            assertEquals(all, rows(single.execute(single.optimize(goods(SqlSourceId.defaultId())))));
            assertEquals(all, rows(byId.execute(byId.optimize(goods(SECOND)))));
            assertEquals(all, rows(full.execute(full.optimize(goods(SECOND)))));
        }
    }

    @Test
    void settingsChangeWhatOptimizeDoes() throws Exception {
        try (PostgresqlSqlExecutor executor = new PostgresqlSqlExecutor()) {
            createGoods(executor);
            // Worked: price > 1 holds only for Tea (2.50), since milk's 1.00 is not above 1, and
            // lowered Tea equals tea, so the expected result is the single row Tea.
            BooleanSourceExpression lowerIsTea = eq(toLower(col("g", "name")), constant("tea"));
            Source given = Sources.projectionSource(id("p"),
                    Sources.filteredSource(goods(SqlSourceId.defaultId()),
                            and(gt(col("g", "price"), constant(new BigDecimal("1"))), lowerIsTea)),
                    Sources.orderedColumns(Sources.columns("name"), ImmutableList.of(col("g", "name"))));

            ISourceProcessor fullOptimization = processor(executor, SourceSettings.builder().build());
            ISourceProcessor noFullOptimization = processor(executor,
                    SourceSettings.builder().setFullOptimization(false).build());
            ISourceProcessor noLowerInSql = processor(executor, SourceSettings.builder()
                    .setProhibitedSql(ImmutableSet.of(ToLowerSourceExpression.class)).build());

            // Default settings turn the whole projection, filter included, into one SqlSource.
            assertEquals(SqlSource.class, fullOptimization.optimize(given).getClass());
            // With full optimization off, optimize returns a source equal to its input.
            assertEquals(given, noFullOptimization.optimize(given));
            // Only the part with the prohibited expression stays out of the query.
            Source rest = ((ProjectionSource)noLowerInSql.optimize(given)).getSource();
            // The price comparison has gone into the query below, and the ToLower comparison is
            // kept as the in-memory filter.
            assertEquals(lowerIsTea, ((FilteredSource)rest).getFilter());
            assertEquals(SqlSource.class, ((FilteredSource)rest).getSource().getClass());
            // All three optimized shapes must give the same result when executed.
            for (ISourceProcessor processor : ImmutableList.of(fullOptimization, noFullOptimization, noLowerInSql)) {
                assertEquals(ImmutableList.of(row("Tea")), rows(processor.execute(processor.optimize(given))));
            }
        }
    }

    private static ISourceProcessor processor(PostgresqlSqlExecutor executor, SourceSettings settings) {
        // Registers the executor under the default server id, which goods(SqlSourceId.defaultId())
        // refers to.
        return new SourceProcessorFactory().create(settings, ImmutableMap.of(SqlSourceId.defaultId(), executor),
                ImmutableMap.of(), ImmutableMap.of(), null);
    }
}
