/*
 * Serves rows from a document store for one source alias. Each getRowSet call evaluates the
 * optional filter against the external row, runs the query with the optional order, and passes the
 * resulting documents to NoSqlRowSet. RowSetWithExternal.create then combines that row set with
 * the external row.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.internal.sourceframework.nitrite.function.NitriteExpressionFunction;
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

public class NitriteSourceEngine implements ISourceEngine {
	private final SourceIdentifier alias;
	private final INoSqlStore noSqlStore;
	private final ImmutableList<ColumnSourceExpression> columnsOrder;
	/**
	 * Built from the column names in columnsOrder. NoSqlRowSet uses the indices it returns to read
	 * entries of columns, so both lists are expected to share the same order.
	 */
	private final ImmutableMap<SourceIdentifier, Integer> columnsMap;
	private final ImmutableList<ColumnNameAndClass> columns;
	private final NitriteExpressionFunction filter;
	private final OrderOptions order;

	public NitriteSourceEngine(
			SourceIdentifier alias,
			INoSqlStore noSqlStore,
			ImmutableList<ColumnSourceExpression> columnsOrder,
			ImmutableList<ColumnNameAndClass> columns,
			@Nullable NitriteExpressionFunction filter,
			@Nullable OrderOptions order) {

		Preconditions.checkNotNull(alias, "alias must not be null");
		Preconditions.checkNotNull(noSqlStore, "noSqlStore must not be null");
		Preconditions.checkNotNull(columnsOrder, "columnsOrder must not be null");
		Preconditions.checkNotNull(columns, "columns must not be null");

		this.alias = alias;
		this.noSqlStore = noSqlStore;
		this.columnsOrder = columnsOrder;
		this.columnsMap = ProjectionSourceEngine.buildColumnsMap(Lists.transform(columnsOrder, column -> column.getColumnName()));
		this.columns = columns;
		this.filter = filter;
		this.order = order;
	}

	@Override
	public IRowSet getRowSet(@Nullable IRow externalRow) {
		// Without a filter the store is queried with a null condition. The filter, when present,
		// is evaluated afresh for each external row.
		return RowSetWithExternal.create(NoSqlRowSet.getRowSet(
				alias,
				columnsOrder,
				columnsMap,
				columns,
				noSqlStore.executeQuery(filter == null ? null : filter.evaluate(externalRow), order)),
				externalRow);
	}
}
