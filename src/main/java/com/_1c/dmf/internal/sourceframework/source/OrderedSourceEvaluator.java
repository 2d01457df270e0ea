/*
 * Turns an ordered source into an engine that sorts rows from its inner source, in one of two
 * ways. It either merges union members that are sorted one by one, or evaluates the inner source
 * and sorts its rows in portions. The sources stack shows whether the parent is a limited source,
 * whose limit then caps the rows kept. The current order that the inner evaluation leaves in the
 * context tells which leading sort keys already hold, so only rows that share those keys need
 * sorting. Afterwards this source's order becomes the current order, so the enclosing evaluator
 * can build on it.
 */
package com._1c.dmf.internal.sourceframework.source;

import com._1c.dmf.internal.sourceframework.IOrderedRowsPortionCollector;
import com._1c.dmf.internal.sourceframework.IOrderedRowsPortioner;
import com._1c.dmf.internal.sourceframework.ISourceEngine;
import com._1c.dmf.internal.sourceframework.ISourceEvaluationContext;
import com._1c.dmf.internal.sourceframework.ISourceEvaluator;
import com._1c.dmf.internal.sourceframework.LimitedOrderedRowsPortionsCollector;
import com._1c.dmf.internal.sourceframework.OrderedRowsPortionerBase;
import com._1c.dmf.internal.sourceframework.OrderedSourceEngine;
import com._1c.dmf.internal.sourceframework.OrderedUnionSourceEngine;
import com._1c.dmf.internal.sourceframework.ProjectionSourceEngine;
import com._1c.dmf.internal.sourceframework.SimpleEntityWithColumns;
import com._1c.dmf.internal.sourceframework.SimpleOrderedRowsPortionsCollector;
import com._1c.dmf.source.LimitedSource;
import com._1c.dmf.source.OrderedSource;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.Sources;
import com._1c.dmf.source.SqlSource;
import com._1c.dmf.source.UnionSource;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.text.Collator;
import java.util.List;
import java.util.Map;

import java8.util.stream.Collectors;
import java8.util.stream.Stream;
import java8.util.stream.StreamSupport;

public class OrderedSourceEvaluator implements ISourceEvaluator<OrderedSource> {
    @Override
    public ISourceEngine evaluate(OrderedSource source, ISourceEvaluationContext context) {
        List<Source> stack = context.getCurrentSourcesStack();
        // The entry just below the top of the stack is checked. If it is a limited source, its
        // limit is used; otherwise, or when the stack holds one entry, -1 marks "no limit".
        int expectedRowsLimit = stack.size() > 1 && stack.get(stack.size() - 2) instanceof LimitedSource
                ? ((LimitedSource) stack.get(stack.size() - 2)).getLimit() : -1;
        ISourceEngine result;
        // The union path is taken only when isConvertibleUnionSource accepts the inner source and
        // the order.
        if (isConvertibleUnionSource(source.getSource(), source.getOrder())) {
            result = convertUnionSource((UnionSource) source.getSource(), source.getOrder(), expectedRowsLimit,
                    context);
        } else {
            // The inner source is evaluated before the current order is read in startsWith, so
            // that comparison sees the order this evaluation leaves behind.
            ISourceEngine baseSourceEngine = context.evaluate(source.getSource());
            // Each sort key is paired with the collator from the settings and its evaluated column
            // expression, keeping the direction and key order.
            List<OrderedSourceEngine.OrderBy> order = StreamSupport.stream(source.getOrder())
                    .map(orderBy -> OrderedSourceEngine.OrderBy
                            .orderBy(context.getSettings().getCollator(),
                                    context.evaluate(orderBy.getColumn()), orderBy.getOrder()))
                    .collect(Collectors.toList());
            // An example: a source order [a ASC, b DESC] with a current order [a ASC] gives true,
            // so rows are split into portions of equal a and only b is sorted inside each. An
            // empty current order also gives true, with a prefix of zero keys.
            boolean havePartialOrdering = startsWith(source.getOrder(), context.getCurrentOrder());
            IOrderedRowsPortioner portioner;
            if (havePartialOrdering) {
                portioner = OrderedRowsPortionerBase.orderBasedPortioner(context.getSettings().getCollator(),
                        order.subList(0, context.getCurrentOrder().size()));
            } else {
                // Without a matching prefix, all rows form a single portion and are sorted by the
                // full order.
                portioner = OrderedRowsPortionerBase.singlePortionPortioner();
            }
            final IOrderedRowsPortionCollector portionCollector;
            // Both -1 (no parent limit) and a limit of 0 take the unlimited collector.
            if (expectedRowsLimit < 1) {
                List<OrderedSourceEngine.OrderBy> portionCollectorOrder;
                if (havePartialOrdering) {
                    // Only the keys after the shared prefix remain to sort inside a portion; for
                    // the example above this is [b DESC].
                    portionCollectorOrder = order.subList(context.getCurrentOrder().size(), order.size());
                } else {
                    portionCollectorOrder = order;
                }
                portionCollector = new SimpleOrderedRowsPortionsCollector(context.getSettings().getCollator(),
                        portionCollectorOrder);
            } else {
                // The limited collector receives the full order, not just the suffix, together
                // with the parent's row limit.
                portionCollector = new LimitedOrderedRowsPortionsCollector(context.getSettings().getCollator(), order,
                        expectedRowsLimit);
            }
            result = new OrderedSourceEngine(baseSourceEngine, portioner, portionCollector);
        }
        // This runs on both branches, so the parent always sees this source's order as the current
        // one.
        context.setCurrentOrder(source.getOrder());
        return result;

    }

    @Override
    public Class<OrderedSource> evaluableType() {
        return OrderedSource.class;
    }

    /**
     * Accepts a union only when every sort key is a plain column reference and at least one member
     * is an SQL source. An empty order passes the column check.
     */
    private static boolean isConvertibleUnionSource(Source source, List<OrderedSource.OrderBy> order) {
        return source instanceof UnionSource
                && StreamSupport.stream(order).map(OrderedSource.OrderBy::getColumn)
                        .allMatch(ColumnSourceExpression.class::isInstance)
                && StreamSupport.stream(((UnionSource) source).getSources()).anyMatch(SqlSource.class::isInstance);
    }

    /**
     * Pushes the order, and for UNION ALL the parent limit if any, down into each union member,
     * then merges the sorted streams.
     */
    private static ISourceEngine convertUnionSource(UnionSource source, List<OrderedSource.OrderBy> order,
            int expectedRowsLimit, ISourceEvaluationContext context) {
        // Holds one ordered engine per union member, in member order.
        ImmutableList.Builder<ISourceEngine> sources = ImmutableList
                .builderWithExpectedSize(source.getSources().size());
        for (Source innerSource : source.getSources()) {
            // Sort keys name the union's columns, so each member's columns are indexed by name to
            // find that member's column with the same name.
            Map<SourceIdentifier, ColumnSourceExpression> nameToColumn = StreamSupport
                    .stream(context.getColumns(innerSource))
                    .collect(Collectors.toMap(column -> column.getColumnName(), column -> column));
            List<OrderedSource.OrderBy> innerOrder = StreamSupport.stream(order).map(orderBy -> {
                ColumnSourceExpression column = nameToColumn
                        .get(((ColumnSourceExpression) orderBy.getColumn()).getColumnName());
                return Sources.orderBy(column, orderBy.getOrder());
            }).collect(Collectors.toList());
            Source orderedSource = OrderByHelper.getOrderedSource(innerSource, innerOrder);
            // Null means the member cannot reuse an existing ordering, so an explicit order, and
            // the limit when one is set and the union is UNION ALL, is wrapped around it.
            if (orderedSource == null) {
                orderedSource = Sources.orderedSource(innerSource, innerOrder);
                if (expectedRowsLimit != -1 && source.isAll()) {
                    orderedSource = Sources.limitedSource(orderedSource, expectedRowsLimit);
                }
            }
            // Each member is evaluated as its own ordered (and perhaps limited) source, which in
            // turn runs this evaluator or another one.
            sources.add(context.evaluate(orderedSource));
        }

        List<ColumnSourceExpression> columns = context.getColumns(source);
        // Maps each union column name to its position. The positions of the sort keys come from
        // this map.
        ImmutableMap<SourceIdentifier, Integer> columnsMap = ProjectionSourceEngine
                .buildColumnsMap(StreamSupport.stream(columns).map(col -> col.getColumnName())
                        .collect(Collectors.toList()));
        Collator collator = context.getSettings().getCollator();
        SourceIdentifier alias = source.getAlias();
        SimpleEntityWithColumns columns1 = new SimpleEntityWithColumns(ImmutableSet.of(source.getAlias()),
                ImmutableList.copyOf(columns));
        ImmutableList<ISourceEngine> list = sources.build();
        boolean distinct = !source.isAll();
        // The sort key names are turned into column positions, and a parallel array holds the
        // directions. For example, with union columns [id, name] and order [name DESC], the result
        // is positions [1] and directions [DESC].
        Stream<SourceIdentifier> stream = StreamSupport.stream(order).map(OrderedSource.OrderBy::getColumn)
                .map(ColumnSourceExpression.class::cast)
                .map(ColumnSourceExpression::getColumnName);
        return new OrderedUnionSourceEngine(collator, alias, columnsMap, columns1, list,
                distinct,
                stream.mapToInt(columnsMap::get)
                        .toArray(),
                StreamSupport.stream(order).map(OrderedSource.OrderBy::getOrder)
                        .toArray(OrderedSource.Order[]::new));
    }

    /**
     * Returns true when start is a prefix of source, comparing elements with equals. An empty
     * start always matches, and a start longer than source never does.
     */
    private static <T> boolean startsWith(List<T> source, List<T> start) {
        if (source.size() < start.size()) {
            return false;
        }
        for (int i = 0; i < start.size(); i++) {
            if (!source.get(i).equals(start.get(i))) {
                return false;
            }
        }
        return true;
    }
}
