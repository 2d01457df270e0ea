/*
 * Builds engines that re-read a source restricted to a set of values of one of its columns.
 * getFilteredSourceEngine chooses an engine by source kind: SQL sources on a known database type
 * other than SQLite, and Xodus or Nitrite sources that have no order; every other case yields
 * null. Each engine keeps the source's settings as they were at build time. On every getRowSet
 * call it builds a fresh underlying engine whose filter is the source's own filter combined with a
 * value filter, and delegates to it. SQL adds an IN condition on the column's select expression,
 * Nitrite adds an IN function, and Xodus adds a between range from the smallest to the largest
 * value.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.internal.sourceframework.expression.ConstSourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.nitrite.function.AndNitriteExpressionFunction;
import com._1c.dmf.internal.sourceframework.nitrite.function.BuildNitriteExpressionFunctionVisitor;
import com._1c.dmf.internal.sourceframework.nitrite.function.InNitriteExpressionFunction;
import com._1c.dmf.internal.sourceframework.nitrite.function.NitriteExpressionFunction;
import com._1c.dmf.internal.sourceframework.optimizers.SqlSourceWrapper;
import com._1c.dmf.internal.sourceframework.xodus.function.AndXodusExpressionFunction;
import com._1c.dmf.internal.sourceframework.xodus.function.BetweenXodusExpressionFunction;
import com._1c.dmf.internal.sourceframework.xodus.function.BuildXodusExpressionFunctionVisitor;
import com._1c.dmf.internal.sourceframework.xodus.function.XodusExpressionFunction;
import com._1c.dmf.nosql.INoSqlStore;
import com._1c.dmf.source.ColumnNameAndClass;
import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.NitriteSource;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceException;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.SqlSource;
import com._1c.dmf.source.XodusSource;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com._1c.dmf.source.expression.SourceExpressions;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.expressions.SqlExpressions;
import com._1c.dmf.sql.operators.ColumnAssignment;
import com._1c.dmf.sql.operators.SelectOperator;
import com._1c.dmf.sql.operators.SqlOperators;
import com._1c.dmf.sqlframework.ISqlExecutor;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public class SourceFilterer implements ISourceFilterer {

	@Override
	@Nullable
	public IFilteredSourceEngine getFilteredSourceEngine(
		Source source,
		ColumnSourceExpression column,
		ISourceEvaluationContext context
	) {
		// Only a known, non-SQLite database type is handled here; a null or SQLITE type skips the
		// branch and the method returns null.
		if (source instanceof SqlSource) {
			SqlSource sqlSource = (SqlSource) source;
			DatabaseType dbType = context.getDbType(sqlSource.getSqlSourceId());
			if (dbType != null && !DatabaseType.SQLITE.equals(dbType)) {
				SqlIdentifier sqlColumnName = column.getColumnName().toSqlName();
				SqlExpression columnExpression = null;
				// The select-list expression matched by the column's SQL name is kept, so the
				// filter is written against that expression rather than the output column name;
				// the first match wins.
				SelectOperator selectQuery = SqlSourceWrapper.getSelectOperator(sqlSource.getSqlQuery());
				for (ColumnAssignment columnAssignment : selectQuery.getSelectList()) {
					if (columnAssignment.getColumnName().equals(sqlColumnName)) {
						columnExpression = columnAssignment.getExpression();
						break;
					}
				}
				// A column the source lacks is an error rather than a null result, unlike an
				// unsupported source kind.
				if (columnExpression == null) {
					throw new SourceException(
						String.format(
							"Source %s does not contain column %s", source, column.getColumnName().getName()
						)
					);
				}
				ISqlExecutor sqlExecutor = context.getSqlExecutors().get(sqlSource.getSqlSourceId());
				// Parameter values are evaluated once, here, in this context, and reused on every
				// getRowSet call; each ParamInfo pairs a SQL parameter name with its evaluated
				// value.
				List<SqlSourceEngine.ParamInfo> params = StreamSupport.stream(sqlSource.getParams())
					.map(e -> new SqlSourceEngine.ParamInfo(e.getSqlParamName(), context.evaluate(e.getFromExternal())))
					.collect(Collectors.toList());
				// The constant creator for this database type turns each filter value into a SQL
				// constant when the row set is built.
				ISqlConstantCreator sqlConstantCreator = CommonConstantCreator.getConstantCreator(dbType);
				return new SqlFilteredSourceEngine(
					sqlSource.getAlias(), sqlExecutor, selectQuery, sqlSource.getColumnClasses(), params,
					sqlConstantCreator, columnExpression
				);
			}
		} else if (source instanceof XodusSource) {
			XodusSource xodusSource = (XodusSource) source;
			// The index found among the column names is reused into getColumnExpressions, so both
			// lists must list the columns in the same order.
			int columnIndex = xodusSource.getColumns().getColumnNames().indexOf(column.getColumnName());
			if (columnIndex == -1) {
				throw new SourceException(
					String.format("Source %s does not contain column %s", source, column.getColumnName().getName())
				);
			}
			ColumnNameAndClass nameAndClass = xodusSource.getColumns().getColumnExpressions().get(columnIndex);
			// Only unordered Xodus sources are supported; with an order set, control falls through
			// to the null result.
			if (xodusSource.getOrder() == null) {
				// Columns are qualified by the source alias in their original order, and the
				// source filter is compiled once into a Xodus function, or left null when the
				// source has none.
				return new XodusFilteredSourceEngine(
					xodusSource.getAlias(),
					context.getNoSqlStores().get(xodusSource.getNoSqlStoreId()),
					ImmutableList.copyOf(
						StreamSupport.stream(xodusSource.getColumns().getColumnNames()).map(
							e -> SourceExpressions.column(
								xodusSource.getAlias(), e
							)
						).collect(Collectors.toList())
					),
					xodusSource.getColumns().getColumnExpressions(),
					xodusSource.getFilter() == null ? null : new BuildXodusExpressionFunctionVisitor(context).visit(
						xodusSource.getFilter()
					),
					nameAndClass.getColumnName()
				);
			}
		} else if (source instanceof NitriteSource) {
			NitriteSource nitriteSource = (NitriteSource) source;
			// Same lookup and error as the Xodus branch, using the Nitrite source's column lists.
			int columnIndex = nitriteSource.getColumns().getColumnNames().indexOf(column.getColumnName());
			if (columnIndex == -1) {
				throw new SourceException(
					String.format("Source %s does not contain column %s", source, column.getColumnName().getName())
				);
			}
			ColumnNameAndClass nameAndClass = nitriteSource.getColumns().getColumnExpressions().get(columnIndex);
			// Ordered Nitrite sources are not handled and end in the null result below.
			if (nitriteSource.getOrder() == null) {
				return new NitriteFilteredSourceEngine(
					nitriteSource.getAlias(),
					context.getNoSqlStores().get(nitriteSource.getNoSqlStoreId()),
					ImmutableList.copyOf(
						StreamSupport.stream(nitriteSource.getColumns().getColumnNames()).map(
							e -> SourceExpressions.column(
								nitriteSource.getAlias(), e
							)
						).collect(Collectors.toList())
					),
					nitriteSource.getColumns().getColumnExpressions(),
					nitriteSource.getFilter() == null ? null : new BuildNitriteExpressionFunctionVisitor(context).visit(
						nitriteSource.getFilter()
					),
					nameAndClass.getColumnName()
				);
			}
		}
		// Null tells the caller that no filtered engine is available for this source.
		return null;
	}

	/**
	 * Reads a Nitrite store keeping only rows whose column value is one of the requested values,
	 * on top of the source's own filter.
	 */
	private static class NitriteFilteredSourceEngine implements IFilteredSourceEngine {

        @Override
        public IRowSet getRowSet(Collection<Object> columnValues, @Nullable IRow externalRow) {
            // Each requested value becomes a constant function, and the IN function tests the
            // stored column against them.
            NitriteExpressionFunction newFilter =
        		new InNitriteExpressionFunction(
        			columnName,
        			StreamSupport.stream(columnValues).map(ConstSourceExpressionFunction::new).collect(Collectors.toList())
    			);
            // A new engine is built for every call, ANDing the source filter with the IN filter
            // when the source has one, and passing null as the order.
            return new NitriteSourceEngine(
            	alias, noSqlStore, columnsOrder, columns,
        		filter == null ? newFilter : new AndNitriteExpressionFunction(
        			ImmutableList.of(filter, newFilter)
    			),
    			null
			).getRowSet(externalRow);
        }

        ///////////////////////////////////////////////////////////////////////////
        //
        //  Private interface.
        //
        ///////////////////////////////////////////////////////////////////////////

        private NitriteFilteredSourceEngine(
            SourceIdentifier alias,
            INoSqlStore noSqlStore,
            ImmutableList<ColumnSourceExpression> columnsOrder,
            ImmutableList<ColumnNameAndClass> columns,
            @Nullable NitriteExpressionFunction filter,
            String columnName
        ) {
            // The filter is the only argument allowed to be null; it stands for a source without
            // its own filter.
            Preconditions.checkNotNull(alias, "alias must not be null");
            Preconditions.checkNotNull(noSqlStore, "noSqlStore must not be null");
            Preconditions.checkNotNull(columnsOrder, "columnsOrder must not be null");
            Preconditions.checkNotNull(columns, "columns must not be null");
            Preconditions.checkNotNull(columnName, "columnName must not be null");

            this.alias = alias;
            this.noSqlStore = noSqlStore;
            this.columnsOrder = columnsOrder;
            this.columns = columns;
            this.filter = filter;
            this.columnName = columnName;
        }

        private final SourceIdentifier alias;

        private final INoSqlStore noSqlStore;

        private final ImmutableList<ColumnSourceExpression> columnsOrder;

        private final ImmutableList<ColumnNameAndClass> columns;

        private final NitriteExpressionFunction filter;

        private final String columnName;
	}

	/**
	 * Reads a Xodus store narrowed to the range spanned by the requested values, not to the exact
	 * values.
	 */
	private static class XodusFilteredSourceEngine implements IFilteredSourceEngine {

		@Override
		@SuppressWarnings("unchecked")
		public IRowSet getRowSet(Collection<Object> columnValues, @Nullable IRow externalRow) {
			// With no values the result is an empty row set with the same columns, and the store
			// is never queried.
			if (columnValues.isEmpty()) {
				return new EmptySourceEngine(columnsOrder).getRowSet(null);
			} else {
				// The first value's type picks the strategy, and the loops below cast every value
				// on that basis, so a String first value with a non-String later value throws
				// ClassCastException.
				Object value = columnValues.iterator().next();
				Comparable<?> minValue = null;
				Comparable<?> maxValue = null;
				// Numbers are compared with compareTo; for values 5, 2 and 9 the loop ends with
				// min 2 and max 9.
				if (value instanceof Integer || value instanceof Long || value instanceof Double) {
					minValue = castToComparable(value);
					maxValue = castToComparable(value);
					for (Object columnValue : columnValues) {
						Comparable<Object> comparable = castToComparable(columnValue);
						if (comparable.compareTo(minValue) < 0) {
							minValue = comparable;
						}
						if (comparable.compareTo(maxValue) > 0) {
							maxValue = comparable;
						}
					}
				} else if (value instanceof String) {
					// Strings are compared ignoring case; for "b", "A" and "c" the range is "A" to
					// "c".
					String min = (String) value;
					String max = (String) value;
					for (Object columnValue : columnValues) {
						String string = (String) columnValue;
						if (string.compareToIgnoreCase(min) < 0) {
							min = string;
						}
						if (string.compareToIgnoreCase(max) > 0) {
							max = string;
						}
					}
					minValue = min;
					maxValue = max;
				}
				XodusExpressionFunction filter;
				// Other value types leave minValue null, so no range is added and only the source
				// filter, possibly null, applies.
				if (minValue == null) {
					filter = this.filter;
				} else {
					// The range can admit rows whose value was not requested: for requested values
					// 2 and 9, a row with 5 also falls between them.
					XodusExpressionFunction between =
						new BetweenXodusExpressionFunction(
							property,
							new ConstSourceExpressionFunction(minValue),
							new ConstSourceExpressionFunction(maxValue)
						);
					filter = this.filter == null ? between : new AndXodusExpressionFunction(between, this.filter);
				}
				// Each call builds a fresh engine with a null order over the combined filter.
				return new XodusSourceEngine(alias, noSqlStore, columnsOrder, columns, filter, null).getRowSet(
					externalRow
				);
			}
		}

		///////////////////////////////////////////////////////////////////////////
		//
		//  Private interface.
		//
		///////////////////////////////////////////////////////////////////////////

		private XodusFilteredSourceEngine(
			SourceIdentifier alias,
			INoSqlStore noSqlStore,
			ImmutableList<ColumnSourceExpression> columnsOrder,
			ImmutableList<ColumnNameAndClass> columns,
			@Nullable XodusExpressionFunction filter,
			String property
		) {
			Preconditions.checkNotNull(alias, "alias must not be null");
			Preconditions.checkNotNull(noSqlStore, "noSqlStore must not be null");
			Preconditions.checkNotNull(columnsOrder, "columnsOrder must not be null");
			Preconditions.checkNotNull(columns, "columns must not be null");
			Preconditions.checkNotNull(property, "property must not be null");

			this.alias = alias;
			this.noSqlStore = noSqlStore;
			this.columnsOrder = columnsOrder;
			this.columns = columns;
			this.filter = filter;
			this.property = property;
		}

		/**
		 * The cast is unchecked; a value that is not Comparable fails at compareTo time, not here.
		 */
		@SuppressWarnings("unchecked")
		private static Comparable<Object> castToComparable(Object operand) {
			return (Comparable<Object>)operand;
		}

		private final SourceIdentifier alias;

		private final INoSqlStore noSqlStore;

		private final ImmutableList<ColumnSourceExpression> columnsOrder;

		private final ImmutableList<ColumnNameAndClass> columns;

		private final XodusExpressionFunction filter;

		private final String property;
	}

	/**
	 * Reruns the source's SELECT with an extra WHERE condition that keeps only rows whose column
	 * expression is in the requested values.
	 */
	private static class SqlFilteredSourceEngine implements IFilteredSourceEngine {

		@Override
		public IRowSet getRowSet(Collection<Object> columnValues, @Nullable IRow externalRow) {
			SqlExpression filter;
			// An empty value set becomes the always-false condition 0 = 1, so the query still runs
			// and returns no rows with the usual column shape.
			if (columnValues.isEmpty()) {
				filter = SqlExpressions.eq(SqlExpressions.constant(0), SqlExpressions.constant(1));
			} else {
				// Constants are collected into a set, so duplicate values produce a single IN
				// item.
				filter = SqlExpressions.in(
					columnExpression,
					StreamSupport.stream(columnValues).map(sqlConstantCreator::createConstant).collect(Collectors.toSet())
				);
			}
			// The SELECT is rebuilt unchanged apart from its WHERE, which becomes the old
			// condition AND the filter, or the filter alone when there was none.
			SelectOperator newSelect =
				SqlOperators.select(
					selectQuery.getSelectList(),
					selectQuery.getTableSource(),
					selectQuery.getWhereCondition() != null ?
						SqlExpressions.and(selectQuery.getWhereCondition(), filter) : filter,
					SqlOperators.groupBy(selectQuery.getGroupBy()),
					selectQuery.getHaving(),
					selectQuery.getOrderBy(),
					selectQuery.isDistinct(),
					selectQuery.getLimit(),
					selectQuery.getSkip()
				);

			// A new SQL engine runs the rebuilt query with the parameters evaluated when this
			// engine was created.
			return new SqlSourceEngine(
				alias, sqlExecutor, newSelect, columnClasses, params, sqlConstantCreator
			).getRowSet(externalRow);
		}

		///////////////////////////////////////////////////////////////////////////
		//
		//  Private interface.
		//
		///////////////////////////////////////////////////////////////////////////

		private SqlFilteredSourceEngine(
			SourceIdentifier alias,
			ISqlExecutor sqlExecutor,
			SelectOperator selectQuery,
			ImmutableList<Class<?>> columnClasses,
			List<SqlSourceEngine.ParamInfo> params,
			ISqlConstantCreator sqlConstantCreator, SqlExpression columnExpression
		) {
			// Every argument is required; the column expression comes from the source's select
			// list, matched by name.
			Preconditions.checkNotNull(alias, "alias must not be null");
			Preconditions.checkNotNull(sqlExecutor, "sqlExecutor must not be null");
			Preconditions.checkNotNull(selectQuery, "selectQuery must not be null");
			Preconditions.checkNotNull(columnClasses, "columnClasses must not be null");
			Preconditions.checkNotNull(params, "params must not be null");
			Preconditions.checkNotNull(sqlConstantCreator, "sqlConstantCreator must not be null");
			Preconditions.checkNotNull(columnExpression, "columnExpression must not be null");

			this.alias = alias;
			this.sqlExecutor = sqlExecutor;
			this.selectQuery = selectQuery;
			this.columnClasses = columnClasses;
			this.params = params;
			this.sqlConstantCreator = sqlConstantCreator;
			this.columnExpression = columnExpression;
		}

		private final SourceIdentifier alias;

		private final ISqlExecutor sqlExecutor;

		private final SelectOperator selectQuery;

		private final ImmutableList<Class<?>> columnClasses;

		private final List<SqlSourceEngine.ParamInfo> params;

		private final ISqlConstantCreator sqlConstantCreator;

		private final SqlExpression columnExpression;
	}
}
