/*
 * Rewrites grouped sources so that grouping and aggregation run inside an SQL-backed source when
 * possible, instead of above it. Aggregate functions are first marked through dialect-specific
 * evaluators. Then each SimpleGroupBySource whose aggregates all became markers of one
 * SqlSourceWrapper is folded into that wrapper's select list, GROUP BY and HAVING. Column
 * references to a folded source from elsewhere in the tree are redirected to the new SQL column
 * markers. Results are cached per alias, and visitingSourceAlias tracks which grouped source is
 * being converted so that its own references are not redirected back into it.
 */
package com._1c.dmf.internal.sourceframework.optimizers;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.internal.sourceframework.AndExpressionSplitterBase;
import com._1c.dmf.internal.sourceframework.DeeperSourceHelper;
import com._1c.dmf.internal.sourceframework.ISourceBaseContext;
import com._1c.dmf.internal.sourceframework.optimizers.AggregateFunctionMarkHelper.IAggregateFunctionMarkEvaluator;
import com._1c.dmf.internal.sourceframework.optimizers.Markers.SqlAggregateFunctionMarker;
import com._1c.dmf.internal.sourceframework.optimizers.mark.MarkVisitor;
import com._1c.dmf.source.SimpleGroupBySource;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceAggregateFunction;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.expression.BooleanSourceExpression;
import com._1c.dmf.sourceframework.visitor.AbstractSourceVisitor;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import java8.util.stream.Collectors;
import java8.util.stream.IntStreams;
import java8.util.stream.StreamSupport;

/**
 * Holds per-traversal state, so one instance serves one conversion of one source tree; the maps
 * passed in are shared with the MarkVisitor and HAVING helpers it creates.
 */
class ConvertAggregationVisitor extends VisitorWithCurrentSource {

	private final ISourceBaseContext context;

	/**
	 * Maps each alias to its SQL wrapper; handed on unchanged to every MarkVisitor and to the
	 * final filter optimizer.
	 */
	private final Map<SourceIdentifier, SqlSourceWrapper> aliasToSource;

	/**
	 * Grouped sources by alias, used to tell whether a column reference points at a grouped source
	 * that must be converted first.
	 */
	private final Map<SourceIdentifier, SimpleGroupBySource> groupBySources;

	/**
	 * Memo of converted grouped sources by alias, so each is visited at most once even when
	 * reached both directly and through column references.
	 */
	private final Map<SourceIdentifier, Source> visitedSources;

	/**
	 * For each converted alias, maps its output column names to the SQL column markers that
	 * replace them.
	 */
	private final Map<SourceIdentifier, Map<SourceIdentifier, SourceExpression>> sourceToColumnMap;

	/**
	 * Alias of the grouped source being converted right now, or null; saved and restored around
	 * nested conversions.
	 */
	private SourceIdentifier visitingSourceAlias;

	ConvertAggregationVisitor(
			Source currentSource,
			ISourceBaseContext context,
			Map<SourceIdentifier, SqlSourceWrapper> aliasToSource,
			Map<SourceIdentifier, SimpleGroupBySource> groupBySources) {
		super(currentSource);
		Preconditions.checkNotNull(context, "context must not be null");
		Preconditions.checkNotNull(aliasToSource, "aliasToSource must not be null");
		Preconditions.checkNotNull(groupBySources, "groupBySources must not be null");

		this.context = context;
		this.aliasToSource = aliasToSource;
		this.groupBySources = groupBySources;
		visitedSources = Maps.newHashMap();
		sourceToColumnMap = Maps.newHashMap();
		visitingSourceAlias = null;
	}

	@Override
	public Source visit(Source source) {
		// Grouped sources go through the memo so a source already converted via a column reference
		// is not converted twice.
		if (source instanceof SimpleGroupBySource) {
			return getVisitedSource((SimpleGroupBySource) source);
		}
		return super.visit(source);
	}

	@Override
	public SourceExpression visit(SourceExpression expression) {
		// Expressions already marked as SQL are returned as they are, so they are not rewritten
		// again.
		if (expression instanceof ISqlExpressionMarker) {
			return expression;
		}
		return super.visit(expression);
	}

	@Override
	public BooleanSourceExpression visit(BooleanSourceExpression expression) {
		if (expression instanceof ISqlExpressionMarker) {
			return expression;
		}
		return super.visit(expression);
	}

	@Override
	public SourceAggregateFunction visit(SourceAggregateFunction aggregateFunction) {
		// Finds the source the aggregate reads from; a grouped one is converted first so its SQL
		// wrapper, if any, is seen.
		Source currentSource = DeeperSourceHelper.getDeeperSource(getCurrentSource(), null);
		if (currentSource instanceof SimpleGroupBySource) {
			currentSource = getVisitedSource((SimpleGroupBySource) currentSource);
		}
		if (currentSource instanceof SqlSourceWrapper) {
			SqlSourceWrapper sqlSource = (SqlSourceWrapper) currentSource;
			// The wrapper's query is simplified before marking, so the aggregate is evaluated
			// against its current shape.
			sqlSource.simplifyQuery(true, true);

			// The dialect of the wrapper's own SQL source picks the evaluators; tryMark returns
			// either a SqlAggregateFunctionMarker or the function as it was.
			AggregateFunctionMarkHelper visitor = getVisitor(
					context.getDbType(sqlSource.getSqlSourceId()),
					new MarkVisitor(sqlSource, context, aliasToSource, null, true),
					sqlSource);
			return visitor.tryMark(aggregateFunction);
		}
		// Aggregates over anything other than an SQL wrapper stay as source-level functions.
		return aggregateFunction;
	}

	/**
	 * Picks the evaluator map for the dialect: MS SQL Server, PostgreSQL and DBENG8 have their
	 * own; a null type or any other dialect falls back to the common map.
	 */
	private static AggregateFunctionMarkHelper getVisitor(
			@Nullable DatabaseType dbType,
			MarkVisitor markVisitor,
			SqlSourceWrapper sqlSource) {
		Map<Class<?>, IAggregateFunctionMarkEvaluator<?>> markEvaluators;
		if (dbType != null) {
			switch (dbType) {
				case MS_SQL_SERVER:
					markEvaluators = MsSqlAggregateFunctionMarkEvaluators.MS_SQL_MARK_EVALUATORS_MAP;
					break;
				case POSTGRESQL:
					markEvaluators = PostgresqlAggregateFunctionMarkEvaluators.POSTGRESQL_MARK_EVALUATORS_MAP;
					break;
				case DBENG8:
					markEvaluators = DbEngAggregateFunctionMarkEvaluators.DB_END_MARK_EVALUATORS_MAP;
					break;
				default:
					markEvaluators = AggregateFunctionMarkHelper.COMMON_MARK_EVALUATORS_MAP;
					break;
			}
		}
		else {
			markEvaluators = AggregateFunctionMarkHelper.COMMON_MARK_EVALUATORS_MAP;
		}
		return new AggregateFunctionMarkHelper(markEvaluators, markVisitor, sqlSource);
	}

	/**
	 * Folds grouping into the SQL wrapper only when every aggregate column is a marker of that
	 * exact wrapper and every GROUP BY expression converts to a marker of it (or of no source).
	 * For example, group-by columns a, b and aggregate s give the select list [a, b, s] and GROUP
	 * BY [a, b]. In every other case the markers are unwrapped and the base class builds an
	 * ordinary grouped source.
	 */
	@Override
	protected Source visitSimpleGroupBySource(
			SourceIdentifier alias,
			Source visitedSource,
			AbstractSourceVisitor.VisitedOrderedColumns<SourceAggregateFunction> columns,
			AbstractSourceVisitor.VisitedOrderedColumns<SourceExpression> groupByColumns,
			@Nullable BooleanSourceExpression visitedHaving) {
		if (visitedSource instanceof SqlSourceWrapper) {
			SqlSourceWrapper sqlSource = (SqlSourceWrapper) visitedSource;

			// Identity comparison: a marker built for another wrapper cannot be placed in this
			// query.
			if (StreamSupport.stream(columns.getVisitedColumnExpressions())
					.allMatch(columnExpression -> columnExpression instanceof SqlAggregateFunctionMarker &&
							((SqlAggregateFunctionMarker) columnExpression).getSqlSource() == sqlSource)) {
				// Simplified before its select list is replaced, so the following steps work on
				// the current query.
				sqlSource.simplifyQuery(true, true, false);

				List<ISqlExpressionMarker> groupByExpressions =
						getConvertedExpressions(sqlSource, groupByColumns.getVisitedColumnExpressions());
				// Null means at least one GROUP BY expression could not be expressed in this
				// wrapper's SQL, so the whole fold is abandoned.
				if (groupByExpressions != null) {
					Map<SourceIdentifier, ISqlColumnMarker> columnsMap = Maps.newHashMap();
					List<SqlIdentifier> columnNames = Lists.newArrayList();
					List<ISqlColumnMarker> newColumnExpressions = Lists.newArrayList();
					// Group-by columns come first in the select list, in their original order;
					// expressions that are not already column markers get a new marker on this
					// wrapper.
					for (int i = 0; i < groupByColumns.getColumnNames().size(); i++) {
						SourceIdentifier columnName = groupByColumns.getColumnNames().get(i);
						ISqlExpressionMarker expressionMarker = groupByExpressions.get(i);
						ISqlColumnMarker columnMarker;
						if (expressionMarker instanceof ISqlColumnMarker) {
							columnMarker = (ISqlColumnMarker) expressionMarker;
						}
						else {
							columnMarker = (ISqlColumnMarker) Markers.createMarker(
									expressionMarker.getSqlExpression(),
									expressionMarker.getResultType(),
									sqlSource);
						}
						columnNames.add(columnName.toSqlName());
						newColumnExpressions.add(columnMarker);
						columnsMap.put(columnName, columnMarker);
					}

					// GROUP BY uses the same SQL expressions as the leading select columns, built
					// before the aggregate columns are appended to the list.
					List<SqlExpression> newGroupBy = StreamSupport.stream(newColumnExpressions)
							.map(ISqlExpressionMarker::getSqlExpression)
							.collect(Collectors.toList());
					// Each cast is safe because the allMatch check above accepted only
					// SqlAggregateFunctionMarker columns.
					for (int i = 0; i < columns.getColumnNames().size(); i++) {
						SourceIdentifier columnName = columns.getColumnNames().get(i);
						SourceAggregateFunction column = columns.getVisitedColumnExpressions().get(i);
						SqlAggregateFunctionMarker functionMarker = (SqlAggregateFunctionMarker) column;
						SourceExpression sourceExpression = Markers.createMarker(
								functionMarker.getSqlExpression(), functionMarker.getResultType(),
								sqlSource);
						ISqlColumnMarker columnMarker = (ISqlColumnMarker) sourceExpression;
						columnNames.add(columnName.toSqlName());
						newColumnExpressions.add(columnMarker);
						columnsMap.put(columnName, columnMarker);
					}

					sqlSource.setSelectList(columnNames, newColumnExpressions);

					sqlSource.setGroupBy(newGroupBy);
					// With no grouping columns the query is a pure aggregate over all rows, and it
					// is simplified again for that case.
					if (newGroupBy.isEmpty()) {
						sqlSource.simplifyQuery(false, false);
					}

					// Recorded before HAVING is handled, because the remaining HAVING conditions
					// resolve their column references through this map.
					sourceToColumnMap.put(alias,
							Maps.newHashMap(Maps.transformValues(
									columnsMap, columnMarker -> (SourceExpression) columnMarker)));

					if (visitedHaving != null) {
						// Built from column position to marker so that HAVING references to
						// aggregate output columns can be swapped for the aggregate SQL itself.
						HavingExpressionProcessor havingExpressionProcessor = new HavingExpressionProcessor(
								(SimpleGroupBySource) getCurrentSource(),
								sqlSource,
								IntStreams.range(0, columns.getColumnNames().size())
										.mapToObj(index -> index)
										.collect(Collectors.toMap(
												position -> columns.getColumnNames().get(position),
												position -> (SqlAggregateFunctionMarker) columns.getVisitedColumnExpressions().get(position))),
								context,
								aliasToSource
						);
						havingExpressionProcessor.process(visitedHaving);
						// Conditions that converted are ANDed into the SQL HAVING; the rest are
						// left for a filter above the query.
						if (!havingExpressionProcessor.getTransformedExpressions().isEmpty()) {
							sqlSource.setHaving(ApplyAndHelper.applyAndSql(Lists.transform(
									havingExpressionProcessor.getTransformedExpressions(),
									ISqlExpressionMarker::getSqlExpression)));
						}

						// Conditions left in HAVING are visited against the already converted source
						SourceIdentifier oldVisitingSourceAlias = visitingSourceAlias;
						// Clearing the alias and caching the wrapper under it makes
						// visitAliasedColumnSourceExpression resolve those columns to the new
						// markers instead of starting a new conversion.
						visitingSourceAlias = null;
						visitedSources.put(alias, sqlSource);
						List<BooleanSourceExpression> filtersLeft = StreamSupport.stream(
								havingExpressionProcessor.getLeftExpressions())
								.map(expression -> visit(expression))
								.collect(Collectors.toList());
						// The temporary cache entry is removed; getVisitedSource stores the final
						// result, the filtered source, under the alias once this method returns.
						visitedSources.remove(alias);
						visitingSourceAlias = oldVisitingSourceAlias;

						// Wraps the SQL source with the conditions that were not converted, so
						// they still apply to the grouped rows.
						SimpleSqlOptimizeVisitor simpleSqlOptimizeVisitor = new SimpleSqlOptimizeVisitor(context, null);
						simpleSqlOptimizeVisitor.setAliasToSource(aliasToSource);
						return simpleSqlOptimizeVisitor.visitFilteredSource(sqlSource, filtersLeft);
					}
					return sqlSource;
				}
			}
		}
		// Fallback: aggregates that were marked but could not be folded are restored to their
		// original functions before the normal grouped source is built.
		return super.visitSimpleGroupBySource(
				alias,
				visitedSource,
				new AbstractSourceVisitor.VisitedOrderedColumns<>(
						columns.getColumnNames(),
						StreamSupport.stream(columns.getVisitedColumnExpressions())
						.map(columnExpression -> columnExpression instanceof SqlAggregateFunctionMarker
								? ((SqlAggregateFunctionMarker) columnExpression).getSourceAggregateFunction()
								: columnExpression)
						.collect(Collectors.toList())),
				groupByColumns,
				visitedHaving);
	}

	/**
	 * Returns null as soon as any expression does not become a marker, or becomes a marker of
	 * another SQL source; markers with no source, such as constants, are accepted.
	 */
	@Nullable
	private List<ISqlExpressionMarker> getConvertedExpressions(
			SqlSourceWrapper source,
			List<SourceExpression> expressions) {
		MarkVisitor markVisitor = new MarkVisitor(source, context, aliasToSource, null, false);
		List<ISqlExpressionMarker> convertedExpressions = Lists.newArrayListWithCapacity(expressions.size());
		for (SourceExpression expression : expressions) {
			SourceExpression visitedExpression = markVisitor.visit(expression);
			if (!(visitedExpression instanceof ISqlExpressionMarker)) {
				return null;
			}
			ISqlExpressionMarker marker = (ISqlExpressionMarker) visitedExpression;
			if (marker.getSqlSource() != null && marker.getSqlSource() != source) {
				return null;
			}
			convertedExpressions.add(marker);
		}
		return convertedExpressions;
	}

	/**
	 * A reference into a grouped source, made from outside that source's own conversion, forces it
	 * to be converted and then uses the SQL column marker if the fold succeeded.
	 */
	@Override
	protected SourceExpression visitAliasedColumnSourceExpression(
			SourceIdentifier sourceAlias,
			SourceIdentifier columnName) {
		SimpleGroupBySource source = groupBySources.get(sourceAlias);
		if (source != null && !source.getAlias().equals(visitingSourceAlias)) {
			getVisitedSource(source);
			Map<SourceIdentifier, SourceExpression> columnsMap = sourceToColumnMap.get(sourceAlias);
			if (columnsMap != null) {
				// A missing column name here means the grouped source and its recorded column map
				// disagree, and this fails rather than returning null.
				return Preconditions.checkNotNull(columnsMap.get(columnName));
			}
		}
		return super.visitAliasedColumnSourceExpression(sourceAlias, columnName);
	}

	/**
	 * Memoized by alias; the alias being visited is saved and restored so that conversion inside
	 * nested grouped sources does not overwrite the outer one.
	 */
	private Source getVisitedSource(SimpleGroupBySource source) {
		if (visitedSources.containsKey(source.getAlias())) {
			return visitedSources.get(source.getAlias());
		}
		SourceIdentifier oldVisitingSourceAlias = visitingSourceAlias;
		visitingSourceAlias = source.getAlias();
		Source visitedSource = super.visit(source);
		visitingSourceAlias = oldVisitingSourceAlias;
		visitedSources.put(source.getAlias(), visitedSource);
		return visitedSource;
	}

	/**
	 * Rewrites HAVING column references to the grouped source's alias: aggregate columns become
	 * their aggregate SQL, and other columns become the wrapper's existing column markers.
	 */
	private static final class ReplaceColumnWithAggregateMarkerVisitor extends NonCloningSqlSourceVisitor {

		private final SourceIdentifier alias;

		private final SqlSourceWrapper source;

		private final Map<SourceIdentifier, SqlAggregateFunctionMarker> aggregateMarkers;

		private ReplaceColumnWithAggregateMarkerVisitor(
				SourceIdentifier alias,
				SqlSourceWrapper source,
				Map<SourceIdentifier, SqlAggregateFunctionMarker> aggregateMarkers) {
			this.alias = alias;
			this.source = source;
			this.aggregateMarkers = aggregateMarkers;
		}

		@Override
		protected SourceExpression visitAliasedColumnSourceExpression(
				SourceIdentifier sourceAlias,
				SourceIdentifier columnName) {
			SourceExpression currentExpression = super.visitAliasedColumnSourceExpression(sourceAlias, columnName);
			// Only references to this grouped source's alias change; the base visit result is kept
			// for all others.
			if (sourceAlias.equals(alias)) {
				SqlAggregateFunctionMarker marker = aggregateMarkers.get(columnName);
				if (marker != null) {
					// The index -1 and the original expression are passed along with the aggregate
					// SQL to the new marker.
					return Markers.createMarker(marker.getSqlExpression(), marker.getResultType(), source, -1, currentExpression);
				}
				else {
					return source.getColumnMarker(columnName);
				}
			}
			return currentExpression;
		}

	}

	/**
	 * Sorts each AND-ed HAVING condition by whether it can become SQL on the target wrapper; the
	 * base class collects converted and leftover conditions separately.
	 */
	private static final class HavingExpressionProcessor extends AndExpressionSplitterBase<ISqlExpressionMarker> {

		private final MarkVisitor markVisitor;

		private final ReplaceColumnWithAggregateMarkerVisitor replaceColumnWithAggregateMarkerVisitor;

		private HavingExpressionProcessor(
				SimpleGroupBySource source,
				SqlSourceWrapper sqlSource,
				Map<SourceIdentifier, SqlAggregateFunctionMarker> markers,
				ISourceBaseContext context,
				Map<SourceIdentifier, SqlSourceWrapper> aliasToSource) {
			markVisitor = new MarkVisitor(sqlSource, context, aliasToSource, null, false);
			replaceColumnWithAggregateMarkerVisitor = new ReplaceColumnWithAggregateMarkerVisitor(
					source.getAlias(), sqlSource, markers);
		}

		/**
		 * Column references are replaced first, so the MarkVisitor then sees aggregate SQL instead
		 * of references to the grouped source's output; null means the condition stays above the
		 * query.
		 */
		@Override
		@Nullable
		protected ISqlExpressionMarker tryTransform(BooleanSourceExpression expression) {
			expression = replaceColumnWithAggregateMarkerVisitor.visit(expression);
			expression = markVisitor.visit(expression);
			if (expression instanceof ISqlExpressionMarker) {
				ISqlExpressionMarker marker = (ISqlExpressionMarker) expression;
				// A marker bound to a different SQL source cannot go into this query's HAVING, so
				// it is rejected.
				if (marker.getSqlSource() == null || marker.getSqlSource() == replaceColumnWithAggregateMarkerVisitor.source) {
					return marker;
				}
			}
			return null;
		}

	}

}
