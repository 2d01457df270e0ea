/*
 * Supplies evaluators that turn aggregate functions into SQL aggregate markers, indexed by the
 * function class each evaluator handles. The list combines the shared count-rows, min and max
 * evaluators from AggregateFunctionMarkHelper with local evaluators for avg, count and sum. Each
 * local evaluator first visits the function's column with the given MarkVisitor, and continues
 * only when that result is an ISqlExpressionMarker. It then wraps the column's SQL expression in
 * the matching SQL aggregate, keeping the distinct flag, and returns null otherwise. The marker
 * takes the column marker's SQL source when it has one and falls back to the passed-in source; the
 * result type is big decimal for all three.
 */
package com._1c.dmf.internal.sourceframework.optimizers;

import com._1c.dmf.common.evaluation.IEvaluator;
import com._1c.dmf.internal.sourceframework.optimizers.mark.MarkVisitor;
import com._1c.dmf.source.ResultType;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.aggregate.AvgSourceAggregateFunction;
import com._1c.dmf.source.aggregate.CountSourceAggregateFunction;
import com._1c.dmf.source.aggregate.SumSourceAggregateFunction;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.expressions.SqlExpressions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

class DbEngAggregateFunctionMarkEvaluators {
    /**
     * Six evaluators in total; each must report a different evaluable type for the index below to
     * build.
     */
    private static final ImmutableList<AggregateFunctionMarkHelper.IAggregateFunctionMarkEvaluator<?>> DB_ENG_MARK_EVALUATORS = ImmutableList.of(
            AggregateFunctionMarkHelper.CountRowsMarkEvaluator.INSTANCE,
            AggregateFunctionMarkHelper.MinMarkEvaluator.INSTANCE,
            AggregateFunctionMarkHelper.MaxMarkEvaluator.INSTANCE,
            AvgMarkEvaluator.INSTANCE,
            CountMarkEvaluator.INSTANCE,
            SumMarkEvaluator.INSTANCE);

    /**
     * uniqueIndex keys each evaluator by evaluableType and throws IllegalArgumentException during
     * class initialization if two evaluators share a key.
     */
    public static final ImmutableMap<Class<?>, AggregateFunctionMarkHelper.IAggregateFunctionMarkEvaluator<?>> DB_END_MARK_EVALUATORS_MAP =
            Maps.uniqueIndex(DB_ENG_MARK_EVALUATORS, IEvaluator::evaluableType);

    /**
     * Maps AVG over a column, with or without DISTINCT, to a SQL avg expression.
     */
    private static final class AvgMarkEvaluator implements AggregateFunctionMarkHelper.IAggregateFunctionMarkEvaluator<
            AvgSourceAggregateFunction> {
        /**
         * The evaluator holds no state, so one shared instance serves every call.
         */
        public static final AvgMarkEvaluator INSTANCE = new AvgMarkEvaluator();

        @Override
        public Markers.SqlAggregateFunctionMarker mark(AvgSourceAggregateFunction function, MarkVisitor innerVisitor,
                SqlSourceWrapper sqlSource) {
            // The column must be marked first; its SQL expression becomes the aggregate's
            // argument.
            SourceExpression visitedColumn = innerVisitor.visit(function.getColumn());
            if (visitedColumn instanceof ISqlExpressionMarker) {
                ISqlExpressionMarker expressionMarker = (ISqlExpressionMarker) visitedColumn;
                // The column marker's own SQL source takes precedence over the one passed in,
                // because the column may come from a different SQL source.
                return Markers.createAggregateFunctionMarker(
                        SqlExpressions.avg(
                                function.isDistinct(),
                                expressionMarker.getSqlExpression()),
                        function,
                        expressionMarker.getSqlSource() != null ? expressionMarker.getSqlSource() : sqlSource,
                        ResultType.bigDecimal());
            }
            // Null tells the caller that the column produced no SQL expression marker, so no
            // aggregate marker is built.
            return null;
        }

        @Override
        public Class<AvgSourceAggregateFunction> evaluableType() {
            return AvgSourceAggregateFunction.class;
        }
    }

    /**
     * Maps COUNT over a column to a SQL count, with the same column check and source choice as the
     * avg evaluator.
     */
    private static final class CountMarkEvaluator implements AggregateFunctionMarkHelper.IAggregateFunctionMarkEvaluator<CountSourceAggregateFunction> {
        public static final CountMarkEvaluator INSTANCE = new CountMarkEvaluator();

        @Override
        public Markers.SqlAggregateFunctionMarker mark(CountSourceAggregateFunction function, MarkVisitor innerVisitor,
                SqlSourceWrapper sqlSource) {
            SourceExpression visitedColumn = innerVisitor.visit(function.getColumn());
            if (visitedColumn instanceof ISqlExpressionMarker) {
                ISqlExpressionMarker expressionMarker = (ISqlExpressionMarker) visitedColumn;
                // Distinct counting is passed through, so COUNT(DISTINCT c) stays distinct in SQL.
                SqlExpression sqlExpression = SqlExpressions.count(
                        function.isDistinct(),
                        expressionMarker.getSqlExpression());
                return Markers.createAggregateFunctionMarker(
                        sqlExpression,
                        function,
                        expressionMarker.getSqlSource() != null ? expressionMarker.getSqlSource() : sqlSource,
                        ResultType.bigDecimal());
            }
            // No marker when the column did not become an SQL expression.
            return null;
        }

        @Override
        public Class<CountSourceAggregateFunction> evaluableType() {
            return CountSourceAggregateFunction.class;
        }
    }

    /**
     * Maps SUM over a column to a SQL sum, following the same pattern as the other two.
     */
    private static final class SumMarkEvaluator implements AggregateFunctionMarkHelper.IAggregateFunctionMarkEvaluator<SumSourceAggregateFunction> {
        public static final SumMarkEvaluator INSTANCE = new SumMarkEvaluator();

        @Override
        public Markers.SqlAggregateFunctionMarker mark(SumSourceAggregateFunction function, MarkVisitor innerVisitor,
                SqlSourceWrapper sqlSource) {
            SourceExpression visitedColumn = innerVisitor.visit(function.getColumn());
            if (visitedColumn instanceof ISqlExpressionMarker) {
                ISqlExpressionMarker expressionMarker = (ISqlExpressionMarker) visitedColumn;
                return Markers.createAggregateFunctionMarker(
                        SqlExpressions.sum(
                                function.isDistinct(),
                                expressionMarker.getSqlExpression()),
                        function,
                        expressionMarker.getSqlSource() != null ? expressionMarker.getSqlSource() : sqlSource,
                        ResultType.bigDecimal());
            }
            // No marker when the column did not become an SQL expression.
            return null;
        }

        @Override
        public Class<SumSourceAggregateFunction> evaluableType() {
            return SumSourceAggregateFunction.class;
        }
    }
}
