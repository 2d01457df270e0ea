/*
 * Builds an engine that reads from the store registered under this source's store id. The engine
 * uses columns qualified by the source's alias, the column expressions, the filter converted by a
 * visitor when one is present, and order options converted by a helper on NitriteSourceEvaluator.
 * It then records as the current order the single-column order that getNoSqlOrder accepts, or an
 * empty order. Parent evaluators read that order from the context.
 */
package com._1c.dmf.internal.sourceframework.source;

import com._1c.dmf.internal.sourceframework.ISourceEngine;
import com._1c.dmf.internal.sourceframework.ISourceEvaluationContext;
import com._1c.dmf.internal.sourceframework.ISourceEvaluator;
import com._1c.dmf.internal.sourceframework.XodusSourceEngine;
import com._1c.dmf.internal.sourceframework.xodus.function.BuildXodusExpressionFunctionVisitor;
import com._1c.dmf.source.ColumnNameAndClass;
import com._1c.dmf.source.NoSqlOrderOptions;
import com._1c.dmf.source.OrderedColumns;
import com._1c.dmf.source.OrderedSource;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.Sources;
import com._1c.dmf.source.XodusSource;
import com._1c.dmf.source.expression.SourceExpressions;
import com.e1c.annotations.Nullable;
import com.google.common.collect.ImmutableList;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public class XodusSourceEvaluator implements ISourceEvaluator<XodusSource> {
    @Override
    public ISourceEngine evaluate(XodusSource source, ISourceEvaluationContext context) {
        ISourceEngine result = new XodusSourceEngine(source.getAlias(),
                context.getNoSqlStores().get(source.getNoSqlStoreId()),
                ImmutableList.copyOf(StreamSupport.stream(source.getColumns().getColumnNames())
                        .map(columnName -> SourceExpressions.column(source.getAlias(), columnName))
                        .collect(Collectors.toList())),
                source.getColumns().getColumnExpressions(),
                source.getFilter() == null ? null
                        : new BuildXodusExpressionFunctionVisitor(context)
                        .visit(source.getFilter()),
                NitriteSourceEvaluator.convertOrderOptions(source.getOrder()));
        // This is set after the engine is built, and only from the order options and columns, not
        // from the engine.
        context.setCurrentOrder(
                getNoSqlOrder(source.getAlias(), source.getColumns(), source.getOrder()));
        return result;
    }

    @Override
    public Class<XodusSource> evaluableType() {
        return XodusSource.class;
    }

    /**
     * Turns store order options into at most one sort key on a selected column. It returns an
     * empty list when there are no options, when the matching column is string-typed, when more
     * than one column matches, or when none matches.
     */
    static ImmutableList<OrderedSource.OrderBy> getNoSqlOrder(SourceIdentifier sourceAlias,
                                                OrderedColumns<ColumnNameAndClass> columns,
                                                @Nullable NoSqlOrderOptions orderOptions) {
        if (orderOptions == null) {
            return ImmutableList.of();
        }
        // -1 marks "no column matched yet". It also catches a second match on a later iteration.
        int sortPropertyIndex = -1;
        for (int i = 0; i < columns.getColumnExpressions().size(); i++) {
            // Columns are matched by name against the sort property. For example, with columns
            // [id: Long, name: String], ordering on id ascending gives [alias.id ASC], ordering on
            // name gives an empty list, and ordering on an absent property also gives an empty
            // list.
            if (columns.getColumnExpressions().get(i).getColumnName().equals(orderOptions.getProperty())) {
                if (columns.getColumnExpressions().get(i).getColumnClass() == String.class) {
                    // сортировка по строковым колонкам не учитывается
                    return ImmutableList.of();
                }
                if (sortPropertyIndex != -1) {
                    // Сортировка по нескольким колонкам пока не поддерживается
                    return ImmutableList.of();
                }
                sortPropertyIndex = i;
            }
        }
        if (sortPropertyIndex == -1) {
            // сортировка по полям не из селекта не поддерживается
            return ImmutableList.of();
        }
        // The key refers to the column under this source's alias, so it lines up with the columns
        // the engine exposes, and ascending maps to ASC, otherwise DESC.
        return ImmutableList.of(Sources
                .orderBy(SourceExpressions.column(sourceAlias,
                        columns.getColumnNames().get(sortPropertyIndex)),
                        orderOptions.isAscending()
                                ? OrderedSource.Order.ASC
                                : OrderedSource.Order.DESC));
    }

}
