/*
 * Tries to replace a source aggregate function with an SQL marker node, using an evaluator chosen
 * by the function's class. tryMark looks the function up in the evaluator map given to the
 * constructor. A class with no entry gets the no-op evaluator, which returns null, and then
 * tryMark returns the input unchanged. Each evaluator receives the shared MarkVisitor, so it can
 * mark its operands, and the SqlSourceWrapper, which is the default source for the marker. The
 * common map covers count-rows, min and max. Min and max succeed only when their column marks to
 * an ISqlExpressionMarker.
 */
package com._1c.dmf.internal.sourceframework.optimizers;

import com._1c.dmf.common.evaluation.IEvaluator;
import com._1c.dmf.internal.sourceframework.optimizers.mark.MarkVisitor;
import com._1c.dmf.source.ResultType;
import com._1c.dmf.source.SourceAggregateFunction;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.aggregate.CountRowsSourceAggregateFunction;
import com._1c.dmf.source.aggregate.MaxSourceAggregateFunction;
import com._1c.dmf.source.aggregate.MinSourceAggregateFunction;
import com._1c.dmf.sql.expressions.SqlExpressions;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Вспомогательный класс для разметки агрегатных функций источника.
 */
final class AggregateFunctionMarkHelper {
    /**
     * Looked up with the exact runtime class of the function. Class keys compare by identity, so a
     * subclass of a registered function type finds no entry and falls back to the no-op evaluator.
     */
    private final Map<Class<?>, IAggregateFunctionMarkEvaluator<?>> markEvaluators;
    private final MarkVisitor markVisitor;
    private final SqlSourceWrapper sqlSource;

    /**
     * Конструктор.
     *
     * @param markEvaluators набор эвалюаторов разметки
     * @param markVisitor    основной визитор разметки для получения разметки операндов
     * @param sqlSource      источник, к которому будет привязываться разметка
     */
    AggregateFunctionMarkHelper(Map<Class<?>, IAggregateFunctionMarkEvaluator<?>> markEvaluators,
                                MarkVisitor markVisitor, SqlSourceWrapper sqlSource) {
        Preconditions.checkNotNull(markEvaluators, "markEvaluators must not be null");
        Preconditions.checkNotNull(markVisitor, "markVisitor must not be null");
        Preconditions.checkNotNull(sqlSource, "sqlSource must not be null");

        this.markEvaluators = markEvaluators;
        this.markVisitor = markVisitor;
        this.sqlSource = sqlSource;
    }

    /**
     * Выполняет попытку разметки агрегатной функции.
     *
     * @param visitedAggregateFunction агрегатная функция
     * @return результирующая агрегатная функция (функция-оригинал, если разметка не была выполнена)
     */
    public SourceAggregateFunction tryMark(SourceAggregateFunction visitedAggregateFunction) {
        // The raw cast lets a wildcard-typed evaluator be called through the generic mark method.
        // Type safety is then restored by evaluableType().cast inside mark.
        Markers.SqlAggregateFunctionMarker markedExpression = mark(
                (IAggregateFunctionMarkEvaluator) java8.util.Maps.getOrDefault(markEvaluators,
                        visitedAggregateFunction.getClass(), NoOpAggregateFunctionMarkEvaluator.INSTANCE),
                visitedAggregateFunction
        );

        // A null marker means the evaluator could not express the function in SQL, so the caller
        // keeps working with the original object.
        return markedExpression != null ? markedExpression : visitedAggregateFunction;
    }

    @Nullable
    private <T extends SourceAggregateFunction> Markers.SqlAggregateFunctionMarker mark(IAggregateFunctionMarkEvaluator<T> markEvaluator,
                                                                                        SourceAggregateFunction visitedAggregateFunction) {
        // The cast throws ClassCastException unless the function's class is the evaluator's
        // evaluableType or a subtype of it, so each map key must match its evaluator. The no-op
        // evaluator's type is SourceAggregateFunction, and that cast always succeeds.
        return markEvaluator.mark(
                markEvaluator.evaluableType().cast(visitedAggregateFunction),
                markVisitor,
                sqlSource
        );
    }

    /**
     * Exactly three stateless singletons are shared by every helper that uses the common map.
     */
    private static final ImmutableList<IAggregateFunctionMarkEvaluator<?>> COMMON_MARK_EVALUATORS = ImmutableList.of(
            CountRowsMarkEvaluator.INSTANCE,
            MinMarkEvaluator.INSTANCE,
            MaxMarkEvaluator.INSTANCE
    );

    /**
     * Keys are each evaluator's evaluableType. Guava's uniqueIndex throws IllegalArgumentException
     * if two evaluators report the same type, so at most one evaluator may exist per function
     * class.
     */
    public static final ImmutableMap<Class<?>, IAggregateFunctionMarkEvaluator<?>> COMMON_MARK_EVALUATORS_MAP =
            Maps.uniqueIndex(COMMON_MARK_EVALUATORS, IEvaluator::evaluableType);

    /**
     * mark returns null when the function cannot be turned into an SQL marker, and tryMark then
     * keeps the original.
     */
    interface IAggregateFunctionMarkEvaluator<T extends SourceAggregateFunction> extends IEvaluator<T> {
        @Nullable
        Markers.SqlAggregateFunctionMarker mark(T visitedAggregateFunction, MarkVisitor markVisitor, SqlSourceWrapper sqlSource);
    }

    /**
     * Fallback for unregistered function classes. Because it always returns null, every such
     * function is left unmarked.
     */
    private static final class NoOpAggregateFunctionMarkEvaluator implements IAggregateFunctionMarkEvaluator<SourceAggregateFunction> {
        public static final NoOpAggregateFunctionMarkEvaluator INSTANCE = new NoOpAggregateFunctionMarkEvaluator();

        @Nullable
        @Override
        public Markers.SqlAggregateFunctionMarker mark(SourceAggregateFunction visitedAggregateFunction,
                                                       MarkVisitor innerVisitor, SqlSourceWrapper sqlSource) {
            return null;
        }

        @Override
        public Class<SourceAggregateFunction> evaluableType() {
            return SourceAggregateFunction.class;
        }
    }

    static final class CountRowsMarkEvaluator implements IAggregateFunctionMarkEvaluator<CountRowsSourceAggregateFunction> {
        public static final CountRowsMarkEvaluator INSTANCE = new CountRowsMarkEvaluator();

        private CountRowsMarkEvaluator() {
        }

        @Override
        public Markers.SqlAggregateFunctionMarker mark(CountRowsSourceAggregateFunction visitedAggregateFunction,
                                                       MarkVisitor innerVisitor, SqlSourceWrapper sqlSource) {
            // Counting rows has no column operand, so this always produces a marker. It uses SQL
            // count(), a long result type and the helper's own source.
            return Markers.createAggregateFunctionMarker(SqlExpressions.count(), visitedAggregateFunction, sqlSource, ResultType.long_());
        }

        @Override
        public Class<CountRowsSourceAggregateFunction> evaluableType() {
            return CountRowsSourceAggregateFunction.class;
        }
    }

    static final class MinMarkEvaluator implements IAggregateFunctionMarkEvaluator<MinSourceAggregateFunction> {
        public static final MinMarkEvaluator INSTANCE = new MinMarkEvaluator();

        private MinMarkEvaluator() {
        }

        @Override
        public Markers.SqlAggregateFunctionMarker mark(MinSourceAggregateFunction visitedAggregateFunction, MarkVisitor innerVisitor,
                                                       SqlSourceWrapper sqlSource) {
            // The column is marked through the shared visitor. Only a result that is an
            // ISqlExpressionMarker carries an SQL expression that min can wrap.
            SourceExpression visitedColumn = innerVisitor.visit(visitedAggregateFunction.getColumn());
            if (visitedColumn instanceof ISqlExpressionMarker) {
                ISqlExpressionMarker visitedColumnExpressionMarker = (ISqlExpressionMarker) visitedColumn;

                // The marker is attached to the column's own SQL source if it has one, and
                // otherwise to the helper's source. The result type is taken from the column,
                // because min returns a value of the column's type.
                return Markers.createAggregateFunctionMarker(
                        SqlExpressions.min(visitedColumnExpressionMarker.getSqlExpression()),
                        visitedAggregateFunction,
                        visitedColumnExpressionMarker.getSqlSource() != null
                                ? visitedColumnExpressionMarker.getSqlSource() : sqlSource,
                        visitedColumnExpressionMarker.getResultType()
                );
            }

            // The column did not mark to SQL, so min stays a source-level aggregate.
            return null;
        }

        @Override
        public Class<MinSourceAggregateFunction> evaluableType() {
            return MinSourceAggregateFunction.class;
        }
    }

    static final class MaxMarkEvaluator implements IAggregateFunctionMarkEvaluator<MaxSourceAggregateFunction> {
        public static final MaxMarkEvaluator INSTANCE = new MaxMarkEvaluator();

        private MaxMarkEvaluator() {
        }

        @Override
        public Markers.SqlAggregateFunctionMarker mark(MaxSourceAggregateFunction visitedAggregateFunction, MarkVisitor innerVisitor,
                                                       SqlSourceWrapper sqlSource) {
            // Same flow as min: mark the column, and give up with null unless the result is an
            // ISqlExpressionMarker.
            SourceExpression visitedColumn = innerVisitor.visit(visitedAggregateFunction.getColumn());
            if (visitedColumn instanceof ISqlExpressionMarker) {
                ISqlExpressionMarker visitedColumnExpressionMarker = (ISqlExpressionMarker) visitedColumn;

                // Wraps the column's SQL in max, prefers the column's source over the helper's,
                // and takes the result type from the column.
                return Markers.createAggregateFunctionMarker(
                        SqlExpressions.max(visitedColumnExpressionMarker.getSqlExpression()),
                        visitedAggregateFunction,
                        visitedColumnExpressionMarker.getSqlSource() != null
                                ? visitedColumnExpressionMarker.getSqlSource() : sqlSource,
                        visitedColumnExpressionMarker.getResultType()
                );
            }

            return null;
        }

        @Override
        public Class<MaxSourceAggregateFunction> evaluableType() {
            return MaxSourceAggregateFunction.class;
        }
    }
}
