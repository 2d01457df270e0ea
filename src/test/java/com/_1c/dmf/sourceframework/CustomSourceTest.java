/*
 * Tests how a source processor hands a custom source to its connection. PeopleConnection serves
 * three fixed rows, declares city as its single filterable column, and records the filter and the
 * argument values of each query. One test expects an equality on city to reach the connection as a
 * filter, while the age condition is not passed on. Another expects a condition it cannot take to
 * give a null filter and be applied to the returned rows. A third expects a correlated EXISTS to
 * query once per outer row, with that row's town as both filter value and argument.
 */
package com._1c.dmf.sourceframework;

import static com._1c.dmf.sourceframework.TestData.id;
import static com._1c.dmf.sourceframework.TestData.row;
import static com._1c.dmf.sourceframework.TestData.rows;
import static com._1c.dmf.source.expression.SourceExpressions.and;
import static com._1c.dmf.source.expression.SourceExpressions.column;
import static com._1c.dmf.source.expression.SourceExpressions.constant;
import static com._1c.dmf.source.expression.SourceExpressions.eq;
import static com._1c.dmf.source.expression.SourceExpressions.exists;
import static com._1c.dmf.source.expression.SourceExpressions.gt;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com._1c.dmf.source.CustomSource;
import com._1c.dmf.source.CustomSourceId;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.Sources;
import com._1c.dmf.sourceframework.settings.SourceSettings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class CustomSourceTest {

    /**
     * Links the source built in people() to the connection registered in processor().
     */
    private static final CustomSourceId PEOPLE = CustomSourceId.of("people");

    /** People (city, name, age); filterable by city; remembers what each query was given. */
    static final class PeopleConnection implements ICustomSourceConnection {
        /**
         * Both lists grow in call order, one entry per executeQuery, and are left package-visible
         * so the tests can read them afterwards.
         */
        final List<CustomSourceFilter> filters = new ArrayList<>();
        final List<Object[]> values = new ArrayList<>();
        private final List<Object[]> data = ImmutableList.of(
                new Object[] { "Oslo", "Ann", 30 }, new Object[] { "Oslo", "Bob", 40 },
                new Object[] { "Rome", "Cid", 30 });

        @Override
        public List<Set<SourceIdentifier>> getFilterableColumns() {
            return ImmutableList.of(ImmutableSet.of(id("city")));
        }

        @Override
        public Iterator<Object[]> executeQuery(List<SourceIdentifier> columnNames, CustomSourceFilter filter,
                Object[] values, Object source) {
            filters.add(filter);
            this.values.add(values);
            List<Object[]> result = new ArrayList<>();
            for (Object[] row : data) {
                // Only value 0 is compared with city, which matches the single filterable set
                // {city}; a null filter returns all three rows.
                if (filter == null || filter.getValues()[0].equals(row[0])) {
                    result.add(row);
                }
            }
            return result.iterator();
        }
    }

    private static ISourceProcessor processor(ICustomSourceConnection connection) {
        // No SQL executors, no stores and null temporary storage, so the custom connection is the
        // only backend available.
        return new SourceProcessorFactory().create(SourceSettings.DEFAULT_SETTINGS, Collections.emptyMap(),
                Collections.emptyMap(), ImmutableMap.of(PEOPLE, connection), null);
    }

    private static CustomSource people() {
        // The argument list holds constant("hello"), which the tests expect to reach executeQuery
        // as the values array.
        return Sources.customSource(id("p"), PEOPLE,
                Sources.orderedColumns(Sources.columns("city", "name", "age"),
                        ImmutableList.of(String.class, String.class, Integer.class)),
                ImmutableList.of(constant("hello")), null, null);
    }

    @Test
    void filterOnFilterableColumnReachesConnection() throws Exception {
        PeopleConnection connection = new PeopleConnection();
        ISourceProcessor processor = processor(connection);
        Source source = Sources.filteredSource(people(), and(
                eq(column(id("p"), id("city")), constant("Oslo")),
                eq(column(id("p"), id("age")), constant(30))));

        Source optimized = processor.optimize(source);
        // The connection returns Ann and Bob for Oslo, and the age condition, kept out of the
        // filter, then leaves only Ann at 30.
        assertEquals(ImmutableList.of(row("Oslo", "Ann", 30)), rows(processor.execute(optimized)));

        // The filter carries city alone, showing that the age equality was not passed to the
        // connection.
        assertEquals(ImmutableList.of(id("city")), connection.filters.get(0).getColumnNames());
        assertArrayEquals(new Object[] { "Oslo" }, connection.filters.get(0).getValues());
        assertArrayEquals(new Object[] { "hello" }, connection.values.get(0));
    }

    @Test
    void filterOnOtherColumnsIsAppliedInMemory() throws Exception {
        PeopleConnection connection = new PeopleConnection();
        ISourceProcessor processor = processor(connection);
        Source source = Sources.filteredSource(people(), and(
                gt(column(id("p"), id("city")), constant("Paris")),
                eq(column(id("p"), id("age")), constant(30))));

        // A greater-than on city is not passed on, so all rows come back; Rome > Paris and age 30
        // leave only Cid.
        assertEquals(ImmutableList.of(row("Rome", "Cid", 30)), rows(processor.execute(processor.optimize(source))));
        // Exactly one query was made, and it was given a null filter.
        assertEquals(Collections.singletonList(null), connection.filters);
    }

    @Test
    void correlatedSourceGetsOuterRowValues() throws Exception {
        PeopleConnection connection = new PeopleConnection();
        ISourceProcessor processor = processor(connection);
        // The argument is the outer column o.town rather than a constant, so its value changes
        // with each outer row.
        Source people = Sources.customSource(id("p"), PEOPLE,
                Sources.orderedColumns(Sources.columns("city", "name", "age"),
                        ImmutableList.of(String.class, String.class, Integer.class)),
                ImmutableList.of(column(id("o"), id("town"))), null, null);
        Source towns = Sources.fixedDataSource(id("o"), Sources.columns("town"),
                ImmutableList.of(new Object[] { "Oslo" }, new Object[] { "Paris" }, new Object[] { "Rome" }));
        Source source = Sources.filteredSource(towns,
                exists(Sources.filteredSource(people, eq(column(id("p"), id("city")), column(id("o"), id("town"))))));

        // Paris has no people, so the EXISTS is false for it and only Oslo and Rome remain.
        assertEquals(ImmutableList.of(row("Oslo"), row("Rome")), rows(processor.execute(processor.optimize(source))));
        // One query per outer row, in the order of the fixed town rows, each filtered by that
        // row's town.
        assertEquals(ImmutableList.of("Oslo", "Paris", "Rome"), connection.filters.stream()
                .map(filter -> filter.getValues()[0]).collect(Collectors.toList()));
        // The argument values follow the same outer rows as the filter values.
        assertEquals(ImmutableList.of("Oslo", "Paris", "Rome"), connection.values.stream()
                .map(values -> values[0]).collect(Collectors.toList()));
    }
}
