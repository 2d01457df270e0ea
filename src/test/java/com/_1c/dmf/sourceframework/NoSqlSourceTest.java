/*
 * Checks that optimizing a projection over a NoSQL precursor pushes filters, order and paging into
 * Nitrite and Xodus back-end sources, and that executing the result still yields the right rows.
 * Each test builds its source through items, wraps the precursor in filters, an order, an offset,
 * a limit or a join, and optimizes it with a processor over an in-memory store registered under
 * STORE. It then inspects the back-end source that inner finds under the wrappers. Expected rows
 * are worked out from the documents saved by store or by the test itself.
 */
package com._1c.dmf.sourceframework;

import static com._1c.dmf.sourceframework.TestData.id;
import static com._1c.dmf.sourceframework.TestData.row;
import static com._1c.dmf.sourceframework.TestData.rows;
import static com._1c.dmf.source.expression.SourceExpressions.and;
import static com._1c.dmf.source.expression.SourceExpressions.column;
import static com._1c.dmf.source.expression.SourceExpressions.constant;
import static com._1c.dmf.source.expression.SourceExpressions.eq;
import static com._1c.dmf.source.expression.SourceExpressions.gt;
import static com._1c.dmf.source.expression.SourceExpressions.gte;
import static com._1c.dmf.source.expression.SourceExpressions.in;
import static com._1c.dmf.source.expression.SourceExpressions.lt;
import static com._1c.dmf.source.expression.SourceExpressions.lte;
import static com._1c.dmf.source.expression.SourceExpressions.negative;
import static com._1c.dmf.source.expression.SourceExpressions.noSqlColumnPrecursorSourceExpression;
import static com._1c.dmf.source.expression.SourceExpressions.not;
import static com._1c.dmf.source.expression.SourceExpressions.notNull;
import static com._1c.dmf.source.expression.SourceExpressions.or;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com._1c.dmf.internal.sourceframework.nitrite.expression.GtNitriteExpression;
import com._1c.dmf.internal.sourceframework.nitrite.expression.LteNitriteExpression;
import com._1c.dmf.internal.sourceframework.xodus.expression.BetweenXodusExpression;
import com._1c.dmf.nosql.INoSqlStore;
import com._1c.dmf.nosql.expression.INoSqlExpression;
import com._1c.dmf.nosql.memory.InMemoryNoSqlStore;
import com._1c.dmf.source.ColumnNameAndClass;
import com._1c.dmf.source.FilteredSource;
import com._1c.dmf.source.JoinedSources;
import com._1c.dmf.source.LimitedSource;
import com._1c.dmf.source.NitriteSource;
import com._1c.dmf.source.NoSqlFixedSource;
import com._1c.dmf.source.NoSqlOrderOptions;
import com._1c.dmf.source.NoSqlStoreId;
import com._1c.dmf.source.OrderedSource;
import com._1c.dmf.source.ProjectionSource;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.SourceWithOffset;
import com._1c.dmf.source.Sources;
import com._1c.dmf.source.XodusSource;
import com._1c.dmf.source.expression.NoSqlColumnPrecursorSourceExpression;
import com._1c.dmf.sourceframework.settings.SourceSettings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.Test;

class NoSqlSourceTest {

    private static final NoSqlStoreId STORE = NoSqlStoreId.of("items");
    /** The back ends are given no columns: the optimizer gives them those used through the precursor. */
    private static final Source NITRITE = Sources.nitriteSource(id("d"), STORE,
            Sources.orderedColumns(ImmutableList.of(), ImmutableList.of()), null, null);
    /**
     * Both back ends read alias d from the store registered under STORE, with null in the last two
     * places. The tests then look for the filter and order options the optimizer puts there.
     */
    private static final Source XODUS = Sources.xodusSource(id("d"), STORE,
            Sources.orderedColumns(ImmutableList.of(), ImmutableList.of()), null, null);

    /**
     * Documents are saved out of n order (2, 1, 3), so a sorted result shows that an order really
     * was applied and was not simply inherited from save order.
     */
    private static InMemoryNoSqlStore store() {
        InMemoryNoSqlStore store = new InMemoryNoSqlStore();
        store.save(ImmutableList.of(ImmutableMap.of("n", 2L, "name", "b"), ImmutableMap.of("n", 1L, "name", "a"),
                ImmutableMap.of("n", 3L, "name", "c")));
        return store;
    }

    private static ISourceProcessor processor(InMemoryNoSqlStore store) {
        // Only the third map is filled, binding STORE to the given store. The other maps are
        // empty, so sources needing anything else would not be served.
        return new SourceProcessorFactory().create(SourceSettings.DEFAULT_SETTINGS, Collections.emptyMap(),
                ImmutableMap.of(STORE, store), Collections.emptyMap(), null);
    }

    private static NoSqlColumnPrecursorSourceExpression col(String name, Class<?> type) {
        // Bound to alias d, the alias of the precursor built in items, so the optimizer can map
        // these columns onto the back end's documents.
        return noSqlColumnPrecursorSourceExpression(id("d"), new ColumnNameAndClass(name, type));
    }

    /** Projects name and n of the precursor's rows, after {@code wrap} puts filters, order etc. over it. */
    private static Source items(Source backEnd, UnaryOperator<Source> wrap) {
        // The projection always yields rows of (name, n) in that order, which is the shape the
        // row(...) expectations use.
        return Sources.projectionSource(id("r"), wrap.apply(Sources.noSqlSourcePrecursor(id("d"), backEnd)),
                Sources.orderedColumns(Sources.columns("name", "n"),
                        ImmutableList.<SourceExpression>of(col("name", String.class), col("n", Long.class))));
    }

    /** The first source under projections, filters, order, offset and limit. */
    private static Source inner(Source source) {
        // Unwraps only the five listed wrapper types. Anything else, such as a back-end source or
        // a join, ends the loop and is returned, so a later cast of the result fails if some other
        // wrapper is left over.
        while (true) {
            if (source instanceof ProjectionSource) {
                source = ((ProjectionSource) source).getSource();
            } else if (source instanceof FilteredSource) {
                source = ((FilteredSource) source).getSource();
            } else if (source instanceof OrderedSource) {
                source = ((OrderedSource) source).getSource();
            } else if (source instanceof LimitedSource) {
                source = ((LimitedSource) source).getSource();
            } else if (source instanceof SourceWithOffset) {
                source = ((SourceWithOffset) source).getSource();
            } else {
                return source;
            }
        }
    }

    /**
     * Filter n > 1 keeps documents 2 and 3, and descending order gives c then b. Both the filter
     * and the order are expected on the NitriteSource. Unlike the paged Xodus case, whose options
     * end in 1, 1, no offset or limit is given here.
     */
    @Test
    void nitriteSourceGetsFilterAndOrder() throws Exception {
        ISourceProcessor processor = processor(store());
        Source source = items(NITRITE, s -> Sources.orderedSource(
                Sources.filteredSource(s, gt(col("n", Long.class), constant(1L))),
                ImmutableList.of(Sources.orderBy(col("n", Long.class), OrderedSource.Order.DESC))));

        Source optimized = processor.optimize(source);
        NitriteSource read = (NitriteSource) inner(optimized);
        GtNitriteExpression filter = assertInstanceOf(GtNitriteExpression.class, read.getFilter());
        assertEquals("n", filter.getColumnName());
        assertEquals(NoSqlOrderOptions.orderOptions("n", false, 0, -1), read.getOrder());
        assertEquals(ImmutableList.of(row("c", 3L), row("b", 2L)), rows(processor.execute(optimized)));
    }

    @Test
    void xodusSourceGetsRangeOrderAndPaging() throws Exception {
        InMemoryNoSqlStore store = store();
        // Adds n = 5 and n = 4, so the store holds 1 to 5 and the range below excludes a value at
        // each end: n < 5 with n >= 2 keeps 2, 3 and 4.
        store.save(ImmutableList.of(ImmutableMap.of("n", 5L, "name", "e"), ImmutableMap.of("n", 4L, "name", "d")));
        ISourceProcessor processor = processor(store);
        // The wrappers, inside out, are: n < 5, n >= 2, order by n descending, offset 1, limit 1.
        Source source = items(XODUS, s -> Sources.limitedSource(Sources.sourceWithOffset(Sources.orderedSource(
                Sources.filteredSource(Sources.filteredSource(s, lt(col("n", Long.class), constant(5L))),
                        gte(col("n", Long.class), constant(2L))),
                ImmutableList.of(Sources.orderBy(col("n", Long.class), OrderedSource.Order.DESC))), 1), 1));

        Source optimized = processor.optimize(source);
        // The direct cast to ProjectionSource with a XodusSource right under it shows that every
        // filter, the order, the offset and the limit went into the store, and nothing stays in
        // memory.
        XodusSource read = assertInstanceOf(XodusSource.class, ((ProjectionSource) optimized).getSource());
        // The two comparisons on n are merged into one range whose lower bound is the constant 2.
        BetweenXodusExpression filter = assertInstanceOf(BetweenXodusExpression.class, read.getFilter());
        assertEquals(constant(2L), filter.getFrom());
        assertEquals(NoSqlOrderOptions.orderOptions("n", false, 1, 1), read.getOrder());
        // Worked: 2, 3, 4 descending is 4, 3, 2; offset 1 leaves 3, 2; limit 1 leaves only n = 3,
        // name c.
        assertEquals(ImmutableList.of(row("c", 3L)), rows(processor.execute(optimized)));
    }

    @Test
    void compoundFiltersAreTakenByTheStores() throws Exception {
        ISourceProcessor processor = processor(store());
        SourceExpression n = col("n", Long.class);
        // For Nitrite, n in (1) or not n < 3 keeps n = 1 and n = 3, and ascending order gives a
        // then c.
        Source nitrite = items(NITRITE, s -> Sources.orderedSource(
                Sources.filteredSource(s, or(in(n, ImmutableList.of(constant(1L))), not(lt(n, constant(3L))))),
                ImmutableList.of(Sources.orderBy(n, OrderedSource.Order.ASC))));
        // The same condition for Xodus, written with eq and with an extra notNull, must give the
        // same two rows.
        Source xodus = items(XODUS, s -> Sources.orderedSource(
                Sources.filteredSource(s, and(or(eq(n, constant(1L)), not(lt(n, constant(3L)))), notNull(n))),
                ImmutableList.of(Sources.orderBy(n, OrderedSource.Order.ASC))));

        for (Source source : ImmutableList.of(nitrite, xodus)) {
            Source optimized = processor.optimize(source);
            assertEquals(ImmutableList.of(row("a", 1L), row("c", 3L)), rows(processor.execute(optimized)));
            Source read = inner(optimized);
            // Whichever back end inner reaches, it must have received some filter, though not
            // necessarily all of it.
            assertNotNull(read instanceof NitriteSource ? ((NitriteSource) read).getFilter() : ((XodusSource) read).getFilter());
        }
        // Nitrite takes the whole filter; the not-null check stays in memory over Xodus.
        assertInstanceOf(NitriteSource.class, ((ProjectionSource) processor.optimize(nitrite)).getSource());
        // not(n < 2 or n > 2) holds only for n = 2, so the negated disjunction must return just b.
        Source negated = items(XODUS, s -> Sources.filteredSource(s, not(or(lt(n, constant(2L)), gt(n, constant(2L))))));
        assertEquals(ImmutableList.of(row("b", 2L)), rows(processor.execute(processor.optimize(negated))));
    }

    @Test
    void joinFiltersTheStoreByTheOtherSidesKeys() throws Exception {
        InMemoryNoSqlStore store = store();
        List<INoSqlExpression> filters = new ArrayList<>();
        // The dynamic proxy records the first argument of each executeQuery call as the store
        // filter and forwards every call, with its arguments, to the real in-memory store.
        INoSqlStore recording = (INoSqlStore) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { INoSqlStore.class }, (proxy, method, args) -> {
                    if (method.getName().equals("executeQuery")) {
                        filters.add((INoSqlExpression) args[0]);
                    }
                    return method.invoke(store, args);
                });
        ISourceProcessor processor = new SourceProcessorFactory().create(SourceSettings.DEFAULT_SETTINGS,
                Collections.emptyMap(), ImmutableMap.of(STORE, recording), Collections.emptyMap(), null);
        // Keys source k supplies x = 1 and x = 3.
        Source keys = Sources.fixedDataSource(id("k"), Sources.columns("x"),
                ImmutableList.of(new Object[] { 1L }, new Object[] { 3L }));

        for (Source backEnd : ImmutableList.of(NITRITE, XODUS)) {
            // Cleared for each back end, so index 0 is the first query of that back end's run.
            filters.clear();
            Source source = items(backEnd, s -> Sources.joinedSources(JoinedSources.JoinType.INNER, s, keys,
                    eq(col("n", Long.class), column(id("k"), id("x")))));
            // The inner join on n = k.x matches documents 1 and 3. The rows are compared as sets
            // because the join's output order is not asserted.
            assertEquals(ImmutableSet.of(row("a", 1L), row("c", 3L)),
                    ImmutableSet.copyOf(rows(processor.execute(processor.optimize(source)))));
            // Throws if no query reached the store; otherwise the first query must have carried a
            // filter.
            assertNotNull(filters.get(0));
        }
    }

    @Test
    void filterTheStoreCannotTakeStaysInMemory() throws Exception {
        ISourceProcessor processor = processor(store());
        // Applies the filters name = b and n <= 2, under a limit of 1.
        Source source = items(NITRITE, s -> Sources.limitedSource(Sources.filteredSource(
                Sources.filteredSource(s, eq(col("name", String.class), constant("b"))),
                lte(col("n", Long.class), constant(2L))), 1));

        Source optimized = processor.optimize(source);
        NitriteSource read = (NitriteSource) inner(optimized);
        // Nitrite receives only the n <= 2 comparison as its filter, so the name equality must be
        // applied above it for the result to hold.
        assertInstanceOf(LteNitriteExpression.class, read.getFilter());
        // There are no order options, so no offset or limit reaches the store either. A store-side
        // limit would count documents before the name filter removes any.
        assertEquals(null, read.getOrder());
        // n <= 2 keeps b and a, name = b keeps b, and limit 1 keeps it.
        assertEquals(ImmutableList.of(row("b", 2L)), rows(processor.execute(optimized)));
    }

    @Test
    void nitritePagingWaitsForAnOrderLeftInMemory() throws Exception {
        // All three n = 1 documents tie on the first key and are saved out of name order, so only
        // the second key decides which of them comes first.
        InMemoryNoSqlStore store = new InMemoryNoSqlStore();
        store.save(ImmutableList.of(ImmutableMap.of("n", 1L, "name", "c"), ImmutableMap.of("n", 1L, "name", "a"),
                ImmutableMap.of("n", 1L, "name", "b"), ImmutableMap.of("n", 0L, "name", "z")));
        ISourceProcessor processor = processor(store);
        SourceExpression n = col("n", Long.class);
        // Orders by n and then by name, with a limit of 2.
        Source twoKeys = items(NITRITE, s -> Sources.limitedSource(Sources.orderedSource(s, ImmutableList.of(
                Sources.orderBy(n, OrderedSource.Order.ASC),
                Sources.orderBy(col("name", String.class), OrderedSource.Order.ASC))), 2));
        // The right answer is z (n = 0) then a. Paging the store on n alone would return z plus
        // whichever n = 1 document came first from the store, so the limit must wait for the
        // in-memory name ordering.
        assertEquals(ImmutableList.of(row("z", 0L), row("a", 1L)), rows(processor.execute(processor.optimize(twoKeys))));

        // Ordering by negative(n) ascending equals n descending, but as an order on an expression
        // rather than on a column.
        Source byExpression = items(NITRITE, s -> Sources.limitedSource(Sources.orderedSource(s,
                ImmutableList.of(Sources.orderBy(negative(n), OrderedSource.Order.ASC))), 2));
        // A fresh processor over the default documents, since the n values in the first store are
        // all 0 or 1.
        processor = processor(store());
        // From 2, 1, 3, descending on n gives 3, 2, 1, and limit 2 keeps c and b.
        assertEquals(ImmutableList.of(row("c", 3L), row("b", 2L)), rows(processor.execute(processor.optimize(byExpression))));
    }

    @Test
    void fixedDocumentsBecomeRows() throws Exception {
        ISourceProcessor processor = processor(store());
        // Two fixed documents, the second holding a String in n where the projection expects a
        // Long.
        Source fixed = Sources.noSqlFixedSource(ImmutableList.of(
                new NoSqlFixedSource.Document(ImmutableMap.of("n", 7L, "name", "x")),
                new NoSqlFixedSource.Document(ImmutableMap.of("n", "eight", "name", "y"))));

        // The mismatched n comes back as null, while name y is kept.
        assertEquals(ImmutableList.of(row("x", 7L), row("y", null)),
                rows(processor.execute(processor.optimize(items(fixed, s -> s)))));
        // An empty document list yields no rows rather than failing.
        assertEquals(ImmutableList.of(),
                rows(processor.execute(processor.optimize(items(Sources.noSqlFixedSource(ImmutableList.of()), s -> s)))));
    }
}
