/*
 * Serves a custom source through an ICustomSourceConnection. For each external row it evaluates
 * the filter and the external expressions against that row. It passes their values, the requested
 * columns and the custom data to executeQuery, and wraps the result in a ServerDataRowSet under
 * the alias and then with the external row. Filter and custom data may be null.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.internal.sourceframework.expression.ISourceExpressionFunction;
import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.OrderedColumns;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.sourceframework.CustomSourceFilter;
import com._1c.dmf.sourceframework.ICustomSourceConnection;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java8.util.stream.StreamSupport;

/**
 * Implementation of {@link ISourceEngine} that fetches rows through an {@link ICustomSourceConnection}.
 */
public class CustomSourceEngine implements ISourceEngine {

    private final SourceIdentifier alias;
    private final ImmutableList<SourceIdentifier> columns;
    private final ImmutableList<ISourceExpressionFunction> externalExpressions;
    private final ICustomSourceConnection sourceConnection;
    private final OrderedColumns<ISourceExpressionFunction> filter;
    private final Object customData;

    public CustomSourceEngine(SourceIdentifier alias, ImmutableList<SourceIdentifier> columns,
                              ImmutableList<ISourceExpressionFunction> externalExpressions,
                              ICustomSourceConnection sourceConnection,
                              @Nullable OrderedColumns<ISourceExpressionFunction> filter,
                              @Nullable Object customData) {
        Preconditions.checkNotNull(alias, "alias must not be null");
        Preconditions.checkNotNull(columns, "rowSet must not be null");
        Preconditions.checkNotNull(externalExpressions, "externalExpressions must not be null");
        Preconditions.checkNotNull(sourceConnection, "sourceConnection must not be null");
        this.alias = alias;
        this.columns = columns;
        this.externalExpressions = externalExpressions;
        this.sourceConnection = sourceConnection;
        this.filter = filter;
        this.customData = customData;
    }

    @Override
    public IRowSet getRowSet(@Nullable IRow externalRow) {
        return RowSetWithExternal.create(new ServerDataRowSet(alias, columns,
                sourceConnection.executeQuery(columns, getFilterValue(externalRow), getExternalExpressionsValue(externalRow), customData)
        ), externalRow);
    }

    /**
     * Returns null when no filter is set. Otherwise values are evaluated in column-expression
     * order, so values[i] belongs to the i-th filter column name. The external row may be null and
     * is handed to each expression as is.
     */
    private CustomSourceFilter getFilterValue(@Nullable IRow externalRow) {
        if (filter == null) {
            return null;
        }
        return CustomSourceFilter.customSourceFilter(
                filter.getColumnNames(), StreamSupport.stream(filter.getColumnExpressions())
                        .map(expression -> expression.apply(externalRow)).toArray()
        );
    }

    /**
     * Two external expressions give a two-element array in list order; an empty list gives an
     * empty array.
     */
    private Object[] getExternalExpressionsValue(@Nullable IRow externalRow) {
        return StreamSupport.stream(externalExpressions)
                .map(expression -> expression.apply(externalRow)).toArray();
    }
}
