/*
 * Builds SQL Server aggregate markers for MIN, MAX, AVG, COUNT, row count and SUM, indexed by the
 * source aggregate class they handle. Each column-based evaluator first marks the function's
 * column with the MarkVisitor. If the result is an ISqlExpressionMarker, it wraps that marker's
 * SQL in the aggregate and returns a marker from Markers.createAggregateFunctionMarker. If not, it
 * returns null. The marker's source is the column marker's source when it has one, otherwise the
 * wrapper passed in. Integer columns are widened before summing or averaging so the result type
 * changes.
 */
package com._1c.dmf.internal.sourceframework.optimizers;

import static com._1c.dmf.sql.expressions.SqlExpressions.avg;
import static com._1c.dmf.sql.expressions.SqlExpressions.cast;
import static com._1c.dmf.sql.expressions.SqlExpressions.constant;
import static com._1c.dmf.sql.expressions.SqlExpressions.sqlFunction;
import static com._1c.dmf.sql.expressions.SqlExpressions.sum;

import com._1c.dmf.internal.sourceframework.optimizers.AggregateFunctionMarkHelper.IAggregateFunctionMarkEvaluator;
import com._1c.dmf.internal.sourceframework.optimizers.AggregateFunctionMarkHelper.MaxMarkEvaluator;
import com._1c.dmf.internal.sourceframework.optimizers.AggregateFunctionMarkHelper.MinMarkEvaluator;
import com._1c.dmf.internal.sourceframework.optimizers.Markers.SqlAggregateFunctionMarker;
import com._1c.dmf.internal.sourceframework.optimizers.mark.MarkVisitor;
import com._1c.dmf.source.ResultType;
import com._1c.dmf.source.ResultType.ResultClass;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.aggregate.AvgSourceAggregateFunction;
import com._1c.dmf.source.aggregate.CountRowsSourceAggregateFunction;
import com._1c.dmf.source.aggregate.CountSourceAggregateFunction;
import com._1c.dmf.source.aggregate.SourceAggregateFunctions;
import com._1c.dmf.source.aggregate.SumSourceAggregateFunction;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.types.mssql.MsSqlTypes;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

/**
 * Вычисляем маркеры для агрегатных функция и их аргументов для MS SQL.
 */
final class MsSqlAggregateFunctionMarkEvaluators
{
	/**
	 * The list order has no effect on lookup; it only feeds the map below, where each evaluator's
	 * evaluableType becomes its key.
	 */
	private static final ImmutableList<IAggregateFunctionMarkEvaluator<?>> MS_SQL_MARK_EVALUATORS =
			ImmutableList.of(
					MinMarkEvaluator.INSTANCE,
					MaxMarkEvaluator.INSTANCE,

					AvgMarkEvaluator.INSTANCE,
					CountMarkEvaluator.INSTANCE,
					MsSqlCountRowsMarkEvaluator.INSTANCE,
					SumMarkEvaluator.INSTANCE);

    /** Вычислители маркеров по типу агрегатной функции. */
	public static final ImmutableMap<Class<?>, IAggregateFunctionMarkEvaluator<?>> MS_SQL_MARK_EVALUATORS_MAP =
			Maps.uniqueIndex(MS_SQL_MARK_EVALUATORS, IAggregateFunctionMarkEvaluator::evaluableType);

	private static final class SumMarkEvaluator implements IAggregateFunctionMarkEvaluator<SumSourceAggregateFunction>
	{
		public static final SumMarkEvaluator INSTANCE = new SumMarkEvaluator();

		@Override
		public SqlAggregateFunctionMarker mark(SumSourceAggregateFunction aggregateFunction,
                                               MarkVisitor markVisitor,
                                               SqlSourceWrapper sqlSourceWrapper)
		{
			// The column is marked first; everything below depends on whether this yields an
			// SQL-backed marker.
			final SourceExpression markedColumn = markVisitor.visit(aggregateFunction.getColumn());

			// маркер строится только для маркированной колонки
			if (markedColumn instanceof ISqlExpressionMarker)
			{
				final ISqlExpressionMarker sourceMarkerExpr = (ISqlExpressionMarker) markedColumn;
				SqlExpression innerSqlExpr = sourceMarkerExpr.getSqlExpression();

				// Only the single result class of the column drives the widening below; the
				// marker's result type is rebuilt from it.
				ResultClass columnResultClass = sourceMarkerExpr.getResultType().getOnly();

				// Example: an INTEGER column becomes SUM(CAST(col AS bigint)) typed LONG, and a
				// LONG column becomes SUM(CAST(col AS NUMERIC(38, 0))) typed BIG_DECIMAL. Any
				// other class is summed as is and keeps its class.
				if (columnResultClass == ResultClass.INTEGER)
				{
					// сумма integer считается в bigint
					innerSqlExpr = cast(innerSqlExpr, MsSqlTypes.bigInteger());
					columnResultClass = ResultClass.LONG;
				}
				else if (columnResultClass == ResultClass.LONG)
				{
					// сумма long считается в NUMERIC(38, 0)
					innerSqlExpr = cast(innerSqlExpr, MsSqlTypes.numeric(38, 0));
					columnResultClass = ResultClass.BIG_DECIMAL;
				}

				// суммируем
				final SqlExpression sumSqlExpr = sum(aggregateFunction.isDistinct(), innerSqlExpr);
				// createAggregateFunctionMarker rejects a null source, so if the column marker has
				// no source, sqlSourceWrapper must be non-null or a NullPointerException is
				// thrown.
				return Markers.createAggregateFunctionMarker(sumSqlExpr,
						aggregateFunction,
						sourceMarkerExpr.getSqlSource() != null
								? sourceMarkerExpr.getSqlSource()
								: sqlSourceWrapper,
						ResultType.of(columnResultClass));
			}
			// Null tells the caller this SUM could not be turned into a marker because its column
			// was not marked.
			return null;
		}

		@Override
		public Class<SumSourceAggregateFunction> evaluableType()
		{
			return SumSourceAggregateFunction.class;
		}
	}

	private static final class CountMarkEvaluator implements IAggregateFunctionMarkEvaluator<CountSourceAggregateFunction>
	{
		public static final CountMarkEvaluator INSTANCE = new CountMarkEvaluator();

		@Override
		public SqlAggregateFunctionMarker mark(CountSourceAggregateFunction aggregateFunction,
                                               MarkVisitor markVisitor,
                                               SqlSourceWrapper sqlSourceWrapper)
		{
			final SourceExpression markedColumn = markVisitor.visit(aggregateFunction.getColumn());

			// маркер строится только для маркированной колонки и только без distinct
			if (markedColumn instanceof ISqlExpressionMarker && !aggregateFunction.isDistinct())
			{
				final ISqlExpressionMarker sourceMarkerExpr = (ISqlExpressionMarker) markedColumn;
				final SqlExpression innerSqlExpr = sourceMarkerExpr.getSqlExpression();

				// COUNT_BIG returns bigint in SQL Server, which is why the marker is typed long
				// regardless of the column's type.
				final SqlExpression countSqlExpr = sqlFunction("COUNT_BIG", innerSqlExpr);
				return Markers.createAggregateFunctionMarker(countSqlExpr,
						aggregateFunction,
						sourceMarkerExpr.getSqlSource() != null
								? sourceMarkerExpr.getSqlSource()
								: sqlSourceWrapper,
						ResultType.long_());
			}
			// Null when the column is unmarked or the count is DISTINCT.
			return null;
		}

		@Override
		public Class<CountSourceAggregateFunction> evaluableType()
		{
			return CountSourceAggregateFunction.class;
		}
	}

	private static final class AvgMarkEvaluator implements IAggregateFunctionMarkEvaluator<AvgSourceAggregateFunction>
	{
		public static final AvgMarkEvaluator INSTANCE = new AvgMarkEvaluator();

		@Override
		public SqlAggregateFunctionMarker mark(AvgSourceAggregateFunction aggregateFunction,
                                               MarkVisitor markVisitor,
                                               SqlSourceWrapper sqlSourceWrapper)
		{
			final SourceExpression markedColumn = markVisitor.visit(aggregateFunction.getColumn());

			// маркер строится только для маркированной колонки
			if (markedColumn instanceof ISqlExpressionMarker)
			{
				final ISqlExpressionMarker sourceMarkerExpr = (ISqlExpressionMarker) markedColumn;
				SqlExpression innerSqlExpr = sourceMarkerExpr.getSqlExpression();
				ResultClass columnResultClass = sourceMarkerExpr.getResultType().getOnly();

				// Example: AVG over an INTEGER or LONG column becomes AVG(CAST(col AS NUMERIC(38,
				// 0))) typed BIG_DECIMAL. Other classes are averaged unchanged and keep their
				// class.
				if (columnResultClass == ResultClass.INTEGER || columnResultClass == ResultClass.LONG)
				{
					// среднее целых считается в NUMERIC(38, 0)
					innerSqlExpr = cast(innerSqlExpr, MsSqlTypes.numeric(38, 0));
					columnResultClass = ResultClass.BIG_DECIMAL;
				}

				// берём среднее
				final SqlExpression avgSqlExpr = avg(aggregateFunction.isDistinct(), innerSqlExpr);
				return Markers.createAggregateFunctionMarker(avgSqlExpr,
						aggregateFunction,
						sourceMarkerExpr.getSqlSource() != null ? sourceMarkerExpr.getSqlSource() : sqlSourceWrapper,
						ResultType.of(columnResultClass));
			}
			// Null when the column could not be marked.
			return null;
		}

		@Override
		public Class<AvgSourceAggregateFunction> evaluableType()
		{
			return AvgSourceAggregateFunction.class;
		}
	}

	private static final class MsSqlCountRowsMarkEvaluator implements IAggregateFunctionMarkEvaluator<CountRowsSourceAggregateFunction>
	{
		public static final MsSqlCountRowsMarkEvaluator INSTANCE = new MsSqlCountRowsMarkEvaluator();

		@Override
		public SqlAggregateFunctionMarker mark(CountRowsSourceAggregateFunction aggregateFunction, MarkVisitor markVisitor,
                                               SqlSourceWrapper sqlSourceWrapper)
		{
			// Builds COUNT_BIG(*) without marking anything, so this evaluator never returns null.
			// The marker records a new countRows() function instead of the argument, and always
			// uses sqlSourceWrapper, which therefore must not be null.
			return Markers.createAggregateFunctionMarker(sqlFunction("COUNT_BIG", constant("*")),
								SourceAggregateFunctions.countRows(),
								sqlSourceWrapper,
								ResultType.long_());
		}

		@Override
		public Class<CountRowsSourceAggregateFunction> evaluableType()
		{
			return CountRowsSourceAggregateFunction.class;
		}
	}
}
