/*
 * Builds an engine that computes this source's named columns from an inner source. It then
 * restates the inherited current order in terms of the projection's own column names. The
 * translation happens only when every sort key equals one of the projection's column expressions;
 * otherwise the current order is not touched here.
 */
package com._1c.dmf.internal.sourceframework.source;

import com._1c.dmf.internal.sourceframework.ISourceEngine;
import com._1c.dmf.internal.sourceframework.ISourceEvaluationContext;
import com._1c.dmf.internal.sourceframework.ISourceEvaluator;
import com._1c.dmf.internal.sourceframework.ProjectionSourceEngine;
import com._1c.dmf.source.OrderedSource;
import com._1c.dmf.source.ProjectionSource;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.Sources;
import com._1c.dmf.source.expression.SourceExpressions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public class ProjectionSourceEvaluator implements ISourceEvaluator<ProjectionSource> {
    @Override
    public ISourceEngine evaluate(ProjectionSource source, ISourceEvaluationContext context) {
        SourceIdentifier alias = source.getAlias();
        // The inner source is evaluated first, so getCurrentOrder below returns the order it left.
        ISourceEngine engine = context.evaluate(source.getSource());
        ImmutableList<SourceIdentifier> columnNames = source.getColumns().getColumnNames();
        ISourceEngine result = new ProjectionSourceEngine(alias,
                engine,
                Sources.orderedColumns(
                        columnNames,
                        StreamSupport.stream(source.getColumns().getColumnExpressions()).map(context::evaluate)
                                .collect(Collectors.toList())));
        // Maps each column expression to its position, so an inherited sort key can be matched to
        // the output column computed from the same expression.
        Map<SourceExpression, Integer> expressionsMap = buildExpressionsMap(source.getColumns().getColumnExpressions());
        // An empty current order passes allMatch and is replaced by an empty list.
        if (StreamSupport.stream(context.getCurrentOrder())
                .map(OrderedSource.OrderBy::getColumn)
                .map(expressionsMap::get)
                .allMatch(Objects::nonNull)) {
            ImmutableList.Builder<OrderedSource.OrderBy> newOrder = ImmutableList
                    .builderWithExpectedSize(context.getCurrentOrder().size());
            for (OrderedSource.OrderBy orderBy : context.getCurrentOrder()) {
                // For example, with inner order [t.x ASC], names [a, b] and expressions [t.y,
                // t.x], the key maps to index 1 and becomes alias.b ASC.
                int columnIndex = expressionsMap.get(orderBy.getColumn());
                SourceIdentifier columnName = source.getColumns().getColumnNames().get(columnIndex);
                SourceExpression column = SourceExpressions.column(source.getAlias(), columnName);
                newOrder.add(Sources.orderBy(
                        column,
                        orderBy.getOrder()));
            }
            context.setCurrentOrder(newOrder.build());
        }
        return result;
    }

    @Override
    public Class<ProjectionSource> evaluableType() {
        return ProjectionSource.class;
    }

    /**
     * Relies on equals and hashCode of the expressions. When one expression appears twice, put
     * keeps the later index.
     */
    private static Map<SourceExpression, Integer> buildExpressionsMap(List<SourceExpression> columnExpressions) {
        Map<SourceExpression, Integer> expressionsMap = Maps.newHashMapWithExpectedSize(columnExpressions.size());
        int i = 0;
        for (SourceExpression columnExpression : columnExpressions) {
            expressionsMap.put(columnExpression, i++);
        }
        return expressionsMap;
    }
}
