package com._1c.dmf.source;

import com._1c.dmf.source.JoinedSources.JoinType;
import com._1c.dmf.source.NoSqlFixedSource.Document;
import com._1c.dmf.source.OrderedSource.Order;
import com._1c.dmf.source.OrderedSource.OrderBy;
import com._1c.dmf.source.SqlSource.ParamInfo;
import com._1c.dmf.source.expression.BooleanSourceExpression;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlQuery;
import com._1c.dmf.sql.operators.ColumnDefinition;
import com._1c.dmf.sql.operators.SelectOperator;
import com.e1c.annotations.Nullable;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: factories of sources. Arguments
 * must not be null unless marked {@link Nullable}; lists are copied.
 */
public final class Sources {

    private Sources() {
    }

    public static ImmutableList<SourceIdentifier> columns(String... names) {
        ImmutableList.Builder<SourceIdentifier> result = ImmutableList.builderWithExpectedSize(names.length);
        for (String name : names) {
            result.add(SourceIdentifier.sourceName(name));
        }
        return result.build();
    }

    public static <T> OrderedColumns<T> orderedColumns(List<? extends SourceIdentifier> columnNames,
            List<? extends T> columnExpressions) {
        return new OrderedColumns<>(columnNames, columnExpressions);
    }

    public static SqlSource sqlSource(SourceIdentifier alias, SqlQuery sqlQuery, List<? extends Class<?>> columnClasses,
            List<? extends ParamInfo> params, SqlSourceId sqlSourceId) {
        return new SqlSource(alias, sqlQuery, columnClasses, params, sqlSourceId);
    }

    public static ParamInfo paramInfo(SqlIdentifier sqlParamName, SourceExpression fromExternal) {
        return new ParamInfo(sqlParamName, fromExternal);
    }

    /**
     * A table source of the {@link SqlSourceId#defaultId() default} SQL source.
     */
    public static TableSource tableSource(SourceIdentifier alias, SqlIdentifier tableName,
            List<? extends SqlIdentifier> columns, List<? extends Class<?>> columnClasses) {
        return tableSource(alias, tableName, columns, columnClasses, SqlSourceId.defaultId());
    }

    public static TableSource tableSource(SourceIdentifier alias, SqlIdentifier tableName,
            List<? extends SqlIdentifier> columns, List<? extends Class<?>> columnClasses, SqlSourceId sqlSourceId) {
        return new TableSource(alias, tableName, columns, columnClasses, sqlSourceId);
    }

    public static FixedDataSource fixedDataSource(SourceIdentifier alias, List<? extends SourceIdentifier> columns,
            List<Object[]> data) {
        return new FixedDataSource(alias, columns, data);
    }

    public static DualSource dualSource() {
        return new DualSource();
    }

    public static EmptySource emptySource(List<? extends ColumnSourceExpression> columns) {
        return new EmptySource(columns);
    }

    public static FilteredSource filteredSource(Source source, BooleanSourceExpression filter) {
        return new FilteredSource(source, filter);
    }

    public static ProjectionSource projectionSource(SourceIdentifier alias, Source source,
            OrderedColumns<SourceExpression> columns) {
        return new ProjectionSource(alias, source, columns);
    }

    public static OrderBy orderBy(SourceExpression column, Order order) {
        return new OrderBy(column, order);
    }

    public static OrderedSource orderedSource(Source source, List<? extends OrderBy> order) {
        return new OrderedSource(source, order);
    }

    /**
     * A source grouped by the given expressions, without named columns.
     */
    public static GroupBySource groupBySource(Source source, List<? extends SourceExpression> groupByColumns) {
        return new GroupBySource(source, groupByColumns);
    }

    public static SimpleGroupBySource groupBySource(SourceIdentifier alias, Source source,
            OrderedColumns<SourceAggregateFunction> columns, OrderedColumns<SourceExpression> groupByColumns) {
        return groupBySource(alias, source, columns, groupByColumns, null);
    }

    public static SimpleGroupBySource groupBySource(SourceIdentifier alias, Source source,
            OrderedColumns<SourceAggregateFunction> columns, OrderedColumns<SourceExpression> groupByColumns,
            @Nullable BooleanSourceExpression having) {
        return new SimpleGroupBySource(alias, source, columns, groupByColumns, having);
    }

    public static DistinctSource distinctSource(Source source) {
        return new DistinctSource(source);
    }

    public static JoinedSources joinedSources(JoinType type, Source left, Source right,
            BooleanSourceExpression condition) {
        return new JoinedSources(type, left, right, condition);
    }

    public static UnionSource unionSource(SourceIdentifier alias, boolean all, List<? extends Source> sources) {
        return new UnionSource(alias, all, sources);
    }

    public static UnionSource unionAll(SourceIdentifier alias, List<? extends Source> sources) {
        return unionSource(alias, true, sources);
    }

    public static LimitedSource limitedSource(Source source, int limit) {
        return new LimitedSource(source, limit);
    }

    public static SourceWithOffset sourceWithOffset(Source source, int offset) {
        return new SourceWithOffset(source, offset);
    }

    public static RowNumeratorSource rowNumerator(SourceIdentifier alias, Source source,
            List<? extends SourceExpression> window, SourceExpression startNumber) {
        return new RowNumeratorSource(alias, source, window, startNumber);
    }

    public static CustomSource customSource(SourceIdentifier alias, CustomSourceId customSourceId,
            OrderedColumns<Class<?>> columns, List<? extends SourceExpression> externalExpressions,
            @Nullable OrderedColumns<SourceExpression> customFilterExpression, @Nullable Object customData) {
        return new CustomSource(alias, customSourceId, columns, externalExpressions, customFilterExpression,
                customData);
    }

    public static NitriteSource nitriteSource(SourceIdentifier alias, NoSqlStoreId noSqlStoreId,
            OrderedColumns<ColumnNameAndClass> columns, @Nullable NitriteExpression filter,
            @Nullable NoSqlOrderOptions order) {
        return new NitriteSource(alias, noSqlStoreId, columns, filter, order);
    }

    public static XodusSource xodusSource(SourceIdentifier alias, NoSqlStoreId noSqlStoreId,
            OrderedColumns<ColumnNameAndClass> columns, @Nullable XodusExpression filter,
            @Nullable NoSqlOrderOptions order) {
        return new XodusSource(alias, noSqlStoreId, columns, filter, order);
    }

    public static NoSqlSourcePrecursor noSqlSourcePrecursor(SourceIdentifier alias, Source source) {
        return new NoSqlSourcePrecursor(alias, source);
    }

    public static NoSqlFixedSource noSqlFixedSource(List<? extends Document> documents) {
        return new NoSqlFixedSource(documents);
    }

    public static TemporaryTableSource temporaryTableSource(SourceIdentifier alias, SourceIdentifier temporaryTableName,
            OrderedColumns<Class<?>> columnClasses, @Nullable SqlSourceId sqlSourceId) {
        return new TemporaryTableSource(alias, temporaryTableName, columnClasses, sqlSourceId);
    }

    public static CreateTemporaryTableSource createTemporaryTable(Source data, SourceIdentifier tableName,
            @Nullable SqlSourceId sqlSourceId, @Nullable List<? extends ColumnDefinition> sqlColumns) {
        return new CreateTemporaryTableSource(data, tableName, sqlSourceId, sqlColumns);
    }

    public static CreateTemporarySqlTableSource createTemporarySqlTable(SelectOperator selectOperator,
            SqlSourceId sqlSourceId) {
        return new CreateTemporarySqlTableSource(selectOperator, sqlSourceId);
    }
}
