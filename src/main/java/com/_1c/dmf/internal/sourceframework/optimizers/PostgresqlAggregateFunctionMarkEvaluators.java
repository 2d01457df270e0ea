/*
 * Supplies the evaluators that turn source-level aggregate functions into SQL aggregate markers
 * for PostgreSQL, indexed by the source expression class each one handles. Count-rows, min and max
 * come from AggregateFunctionMarkHelper; avg, count and sum are defined here. Each local evaluator
 * first marks the aggregate's column with the supplied MarkVisitor. Only when that column becomes
 * an ISqlExpressionMarker does it build the SQL aggregate, choose a PostgreSQL-compatible result
 * type and wrap both in a marker; otherwise it returns null. Callers reach an evaluator through
 * the public map by expression class.
 */
package com._1c.dmf.internal.sourceframework.optimizers;

import com._1c.dmf.common.evaluation.IEvaluator;
import com._1c.dmf.internal.sourceframework.optimizers.AggregateFunctionMarkHelper.CountRowsMarkEvaluator;
import com._1c.dmf.internal.sourceframework.optimizers.AggregateFunctionMarkHelper.IAggregateFunctionMarkEvaluator;
import com._1c.dmf.internal.sourceframework.optimizers.AggregateFunctionMarkHelper.MaxMarkEvaluator;
import com._1c.dmf.internal.sourceframework.optimizers.AggregateFunctionMarkHelper.MinMarkEvaluator;
import com._1c.dmf.internal.sourceframework.optimizers.Markers.SqlAggregateFunctionMarker;
import com._1c.dmf.internal.sourceframework.optimizers.mark.MarkVisitor;
import com._1c.dmf.source.ResultType;
import com._1c.dmf.source.ResultType.ResultClass;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.aggregate.AvgSourceAggregateFunction;
import com._1c.dmf.source.aggregate.CountSourceAggregateFunction;
import com._1c.dmf.source.aggregate.SumSourceAggregateFunction;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.expressions.SqlExpressions;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

/**
 * Список вычислителей маркировок для агрегатных функций PostreSQL
 */
/*package*/ class PostgresqlAggregateFunctionMarkEvaluators {

	/**
	 * Список вычислителей маркировок агрегатных функций PostgreSQL
	 */
	private static final ImmutableList<IAggregateFunctionMarkEvaluator<?>> POSTRESQL_MARK_EVALUATORS = 
			ImmutableList.<IAggregateFunctionMarkEvaluator<?>> of (
					
				CountRowsMarkEvaluator.INSTANCE,
				MinMarkEvaluator.INSTANCE,
				MaxMarkEvaluator.INSTANCE,
				AvgMarkEvaluator.INSTANCE,
				CountMarkEvaluator.INSTANCE,
				SumMarkEvaluator.INSTANCE
			);
	
	/**
	 * Индекс всех вычислителей маркировок агрегатных функций, отображание класса выражения на вычислитель
	 */
	public static final ImmutableMap<Class<?>, IAggregateFunctionMarkEvaluator<?>> POSTGRESQL_MARK_EVALUATORS_MAP = 
			Maps.uniqueIndex( POSTRESQL_MARK_EVALUATORS, new Function<IEvaluator, Class<?>>( ) {

				// Maps.uniqueIndex throws during class initialization if two evaluators report the
				// same evaluableType (or a null one), so every class in the list above must be
				// distinct.
				@Override
				public Class<?> apply( IEvaluator evaluator ) {

					return evaluator.evaluableType( );
				}
			} );
	
	/**
	 * Вычислитель маркировки для агрегатной функции avg
	 */
	private static final class AvgMarkEvaluator implements IAggregateFunctionMarkEvaluator<AvgSourceAggregateFunction> {
		
		/**
		 * Единственный экземпляр вычислителя
		 */
		public static final AvgMarkEvaluator INSTANCE = new AvgMarkEvaluator( );

		// Реализация IAggregateFunctionMarkEvaluator
		
		@Override
		public Class<AvgSourceAggregateFunction> evaluableType( ) {

			// This class is the key under which the evaluator is stored in
			// POSTGRESQL_MARK_EVALUATORS_MAP.
			return AvgSourceAggregateFunction.class;
		}

		@Override
		public SqlAggregateFunctionMarker mark( AvgSourceAggregateFunction sourceExpression, MarkVisitor innerVisitor, SqlSourceWrapper sqlSource ) {
			
			// The argument is marked first; if it cannot be expressed as SQL, the whole avg stays
			// unmarked and null is returned below.
			SourceExpression visitedColumn = innerVisitor.visit( sourceExpression.getColumn( ) );
			if ( visitedColumn instanceof ISqlExpressionMarker ) {
				
				ISqlExpressionMarker expressionMarker = ( ISqlExpressionMarker ) visitedColumn;
				ResultClass resultClass = expressionMarker.getResultType( ).getOnly( );
				// PostgreSQL averages whole numbers as numeric, so INTEGER and LONG inputs become
				// BIG_DECIMAL; any other class is kept, e.g. avg over a BIG_DECIMAL column stays
				// BIG_DECIMAL.
				if ( resultClass == ResultClass.INTEGER || resultClass == ResultClass.LONG ) {
				
					resultClass = ResultClass.BIG_DECIMAL;
				}
				
				// The DISTINCT flag of the source aggregate is carried into the SQL avg.
				SqlExpression sqlExpression = SqlExpressions.avg( sourceExpression.isDistinct( ), expressionMarker.getSqlExpression( ) );
				// The marker is bound to the column marker's own SQL source when it has one,
				// falling back to the source passed in by the caller.
				return Markers.createAggregateFunctionMarker( sqlExpression,
				                                              sourceExpression,
				                                              expressionMarker.getSqlSource( ) != null ? expressionMarker.getSqlSource( ) : sqlSource,
				                                              ResultType.of( resultClass ) );
			}
			
			// Null tells the caller this aggregate could not be turned into SQL.
			return null;
		}
		
	}
	
	/**
	 * Вычислитель маркировки агрегатной функции count
	 */
	private static final class CountMarkEvaluator implements IAggregateFunctionMarkEvaluator<CountSourceAggregateFunction> {
		
		/**
		 * Единственный экземпляр вычислителя
		 */
		public static final CountMarkEvaluator INSTANCE = new CountMarkEvaluator( );

		// Реализация IAggregateFunctionMarkEvaluator
		
		@Override
		public Class<CountSourceAggregateFunction> evaluableType( ) {

			return CountSourceAggregateFunction.class;
		}

		@Override
		public SqlAggregateFunctionMarker mark( CountSourceAggregateFunction sourceExpression, MarkVisitor innerVisitor, SqlSourceWrapper sqlSource ) {

			// Same pattern as avg: the argument must mark to an SQL expression, or null is
			// returned.
			SourceExpression visitedColumn = innerVisitor.visit( sourceExpression.getColumn( ) );
			if ( visitedColumn instanceof ISqlExpressionMarker ) {
				
				ISqlExpressionMarker expressionMarker = ( ISqlExpressionMarker ) visitedColumn;
				SqlExpression sqlExpression = SqlExpressions.count( sourceExpression.isDistinct( ), expressionMarker.getSqlExpression( ) );
				// The result type is always LONG whatever the column type, matching PostgreSQL's
				// count returning bigint.
				return Markers.createAggregateFunctionMarker( sqlExpression,
				                                              sourceExpression,
				                                              expressionMarker.getSqlSource( ) != null ? expressionMarker.getSqlSource( ) : sqlSource,
				                                              ResultType.long_( ) );
			}
			
			return null;
		}
		
	}
	
	/**
	 * Вычислитель маркировки агрегатной функции сумм
	 */
	private static final class SumMarkEvaluator implements IAggregateFunctionMarkEvaluator<SumSourceAggregateFunction> {
		
		/**
		 * Единственный экземпляр вычислителя 
		 */
		public static final SumMarkEvaluator INSTANCE = new SumMarkEvaluator( );

		// Реализация IAggregateFunctionMarkEvaluator
		
		@Override
		public Class<SumSourceAggregateFunction> evaluableType( ) {

			return SumSourceAggregateFunction.class;
		}

		@Override
		public SqlAggregateFunctionMarker mark( SumSourceAggregateFunction sourceExpression, MarkVisitor innerVisitor, SqlSourceWrapper sqlSource ) {
			
			SourceExpression visitedColumn = innerVisitor.visit( sourceExpression.getColumn( ) );
			if ( visitedColumn instanceof ISqlExpressionMarker ) {
				
				ISqlExpressionMarker expressionMarker = ( ISqlExpressionMarker ) visitedColumn;
				// Sum widens the type one step to avoid overflow, as PostgreSQL does: INTEGER
				// becomes LONG, LONG becomes BIG_DECIMAL, and other classes stay unchanged.
				ResultClass resultClass = expressionMarker.getResultType( ).getOnly( );
				if ( resultClass == ResultClass.INTEGER )
				{
					resultClass = ResultClass.LONG;
				}
				else if ( resultClass == ResultClass.LONG ) 
				{
					resultClass = ResultClass.BIG_DECIMAL;
				}
				
				// DISTINCT is preserved, so sum of distinct values remains distinct in SQL.
				SqlExpression sqlExpression = SqlExpressions.sum( sourceExpression.isDistinct( ), expressionMarker.getSqlExpression( ) );
				return Markers.createAggregateFunctionMarker( sqlExpression,
				                                              sourceExpression,
				                                              expressionMarker.getSqlSource( ) != null ? expressionMarker.getSqlSource( ) : sqlSource,
				                                              ResultType.of( resultClass ) );
			}
			
			// Null means the column was not an SQL expression and the sum cannot be pushed into
			// SQL.
			return null;
		}
		
	}

}
