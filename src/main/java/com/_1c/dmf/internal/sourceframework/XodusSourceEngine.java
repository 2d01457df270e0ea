/*
 * Produces row sets from a query against a NoSQL store. The constructor fixes the column order and
 * derives a name-to-index map from it; getRowSet evaluates the optional filter against the
 * external row, runs the query with the optional ordering, and builds rows through NoSqlRowSet,
 * attaching the external row to the result.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.internal.sourceframework.xodus.function.XodusExpressionFunction;
import com._1c.dmf.nosql.INoSqlStore;
import com._1c.dmf.nosql.OrderOptions;
import com._1c.dmf.source.ColumnNameAndClass;
import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

public class XodusSourceEngine implements ISourceEngine{

    private final SourceIdentifier alias;
    private final INoSqlStore noSqlStore;
    private final ImmutableList<ColumnSourceExpression> columnsOrder; //порядок и перечень колонок для IRowSet
    /**
     * Indices come from the position of each name in columnsOrder, not in columns.
     */
    private final ImmutableMap<SourceIdentifier, Integer> columnsMap; //columnName -> columnIdx
    private final ImmutableList<ColumnNameAndClass> columns; //список колонок и их классов
    /**
     * May be null, meaning the query runs without a filter.
     */
    private final XodusExpressionFunction filter;
    /**
     * May be null; it is passed unchanged to the store's query.
     */
    private final OrderOptions orderOptions;


    public XodusSourceEngine(SourceIdentifier alias, INoSqlStore noSqlStore, ImmutableList<ColumnSourceExpression> columnsOrder,
                             ImmutableList<ColumnNameAndClass> columns, @Nullable XodusExpressionFunction filter, @Nullable OrderOptions orderOptions) {
        Preconditions.checkNotNull(alias, "alias must not be null");
        Preconditions.checkNotNull(noSqlStore, "noSqlStore must not be null");
        Preconditions.checkNotNull(columnsOrder, "columnsOrder must not be null");
        Preconditions.checkNotNull(columns, "columns must not be null");

        this.alias = alias;
        this.noSqlStore = noSqlStore;
        this.columnsOrder = columnsOrder;
        // Built from the column names of columnsOrder, so a name's index is its position in that
        // list.
        this.columnsMap = ProjectionSourceEngine.buildColumnsMap(
                Lists.transform(columnsOrder, ColumnSourceExpression::getColumnName));
        this.columns  = columns;
        this.filter = filter;
        this.orderOptions = orderOptions;
    }


    @Override
    public IRowSet getRowSet(@Nullable IRow externalRow) {
        // The filter is evaluated anew on every call with the given external row, so each call can
        // issue a different query.
        return (RowSetWithExternal.create(NoSqlRowSet.getRowSet(alias, columnsOrder, columnsMap, columns,
                noSqlStore.executeQuery(filter == null ? null : filter.get(externalRow), orderOptions)), externalRow));
    }
}
