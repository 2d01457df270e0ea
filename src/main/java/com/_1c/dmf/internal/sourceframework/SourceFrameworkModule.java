/*
 * Builds the fixed registries that the source framework looks up while evaluating sources. Source
 * evaluators are keyed by the source class they handle, and expression and aggregate type getters
 * are keyed by the expression or aggregate class they type. It also supplies a list of special
 * expression mark evaluators, two ordered lists of optimizer factories, and a factory for
 * expression function builders. The three maps are built once, in static initializers, with
 * Guava's Maps.uniqueIndex, and each entry's key comes from IEvaluator.evaluableType(). That makes
 * the maps shared, immutable state for the whole program, while the lists are created anew on
 * every call.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.common.evaluation.IEvaluator;
import com._1c.dmf.internal.sourceframework.optimizers.AggregationOptimizer;
import com._1c.dmf.internal.sourceframework.optimizers.AmbiguousAliasOptimizer;
import com._1c.dmf.internal.sourceframework.optimizers.CreateNoSqlSourceOptimizer;
import com._1c.dmf.internal.sourceframework.optimizers.FixedDataOptimizer;
import com._1c.dmf.internal.sourceframework.optimizers.IExpressionMarkEvaluator;
import com._1c.dmf.internal.sourceframework.optimizers.ISourceOptimizer;
import com._1c.dmf.internal.sourceframework.optimizers.NoSqlOptimizer;
import com._1c.dmf.internal.sourceframework.optimizers.PushJoinConditionOptimizer;
import com._1c.dmf.internal.sourceframework.optimizers.RemoveTableSourceOptimizer;
import com._1c.dmf.internal.sourceframework.optimizers.SimplifyGroupByOptimizer;
import com._1c.dmf.internal.sourceframework.optimizers.SqlConversionOptimizer;
import com._1c.dmf.internal.sourceframework.optimizers.UnusedColumnsEliminator;
import com._1c.dmf.internal.sourceframework.optimizers.mark.common.AtTimeZoneExpressionMarkEvaluator;
import com._1c.dmf.internal.sourceframework.optimizers.mark.common.CastExpressionMarkEvaluator;
import com._1c.dmf.internal.sourceframework.optimizers.mark.common.CastToDateExpressionMarkEvaluator;
import com._1c.dmf.internal.sourceframework.optimizers.mark.common.CastToDateTimeExpressionMarkEvaluator;
import com._1c.dmf.internal.sourceframework.optimizers.mark.common.CastToTimeExpressionMarkEvaluator;
import com._1c.dmf.internal.sourceframework.optimizers.mark.common.CreateUUIDExpressionMarkEvaluator;
import com._1c.dmf.internal.sourceframework.optimizers.mark.common.DateAddExpressionMarkEvaluator;
import com._1c.dmf.internal.sourceframework.optimizers.mark.common.DateDiffExpressionMarkEvaluator;
import com._1c.dmf.internal.sourceframework.optimizers.mark.common.DateTimePartExpressionMarkEvaluator;
import com._1c.dmf.internal.sourceframework.optimizers.mark.common.FloorExpressionMarkEvaluator;
import com._1c.dmf.internal.sourceframework.optimizers.mark.common.RightTrimExpressionMarkEvaluator;
import com._1c.dmf.internal.sourceframework.optimizers.mark.common.ToLowerExpressionMarkEvaluator;
import com._1c.dmf.internal.sourceframework.optimizers.mark.common.TruncateExpressionMarkEvaluator;
import com._1c.dmf.internal.sourceframework.optimizers.mark.dbeng.DbEngDateTimeConvertExpressionMarkEvaluator;
import com._1c.dmf.internal.sourceframework.optimizers.mark.mssql.MsSqlAtTimeZoneExpressionMarkEvaluator;
import com._1c.dmf.internal.sourceframework.optimizers.mark.mssql.MsSqlDateExpressionMarkEvaluator;
import com._1c.dmf.internal.sourceframework.optimizers.mark.mssql.MsSqlDateTimeExpressionMarkEvaluator;
import com._1c.dmf.internal.sourceframework.optimizers.mark.postgresql.PostgresqlDateExpressionMarkEvaluator;
import com._1c.dmf.internal.sourceframework.optimizers.mark.postgresql.PostgresqlDateTimeExpressionMarkEvaluator;
import com._1c.dmf.internal.sourceframework.source.CreateTemporarySqlTableSourceEvaluator;
import com._1c.dmf.internal.sourceframework.source.CreateTemporaryTableSourceEvaluator;
import com._1c.dmf.internal.sourceframework.source.CustomSourceEvaluator;
import com._1c.dmf.internal.sourceframework.source.DistinctSourceEvaluator;
import com._1c.dmf.internal.sourceframework.source.DualSourceEvaluator;
import com._1c.dmf.internal.sourceframework.source.EmptySourceEvaluator;
import com._1c.dmf.internal.sourceframework.source.FilteredSourceEvaluator;
import com._1c.dmf.internal.sourceframework.source.FixedDataSourceEvaluator;
import com._1c.dmf.internal.sourceframework.source.GroupBySourceEvaluator;
import com._1c.dmf.internal.sourceframework.source.JoinedSourcesEvaluator;
import com._1c.dmf.internal.sourceframework.source.LimitedSourceEvaluator;
import com._1c.dmf.internal.sourceframework.source.NitriteSourceEvaluator;
import com._1c.dmf.internal.sourceframework.source.OrderedSourceEvaluator;
import com._1c.dmf.internal.sourceframework.source.ProjectionSourceEvaluator;
import com._1c.dmf.internal.sourceframework.source.RowNumeratorSourceEvaluator;
import com._1c.dmf.internal.sourceframework.source.SourceWithOffsetEvaluator;
import com._1c.dmf.internal.sourceframework.source.SqlSourceEvaluator;
import com._1c.dmf.internal.sourceframework.source.TemporaryTableSourceEvaluator;
import com._1c.dmf.internal.sourceframework.source.UnionSourceEvaluator;
import com._1c.dmf.internal.sourceframework.source.XodusSourceEvaluator;
import com._1c.dmf.internal.sourceframework.types.IAggregateTypeGetter;
import com._1c.dmf.internal.sourceframework.types.IExpressionTypeGetter;
import com._1c.dmf.internal.sourceframework.types.aggregates.AvgAggregateTypeGetter;
import com._1c.dmf.internal.sourceframework.types.aggregates.LongAggregateTypeGetter;
import com._1c.dmf.internal.sourceframework.types.aggregates.MaxAggregateTypeGetter;
import com._1c.dmf.internal.sourceframework.types.aggregates.MinAggregateTypeGetter;
import com._1c.dmf.internal.sourceframework.types.aggregates.SumAggregateTypeGetter;
import com._1c.dmf.internal.sourceframework.types.expressions.AggregateFunctionTypeGetter;
import com._1c.dmf.internal.sourceframework.types.expressions.ArithmeticExpressionTypeGetter;
import com._1c.dmf.internal.sourceframework.types.expressions.AssertTypeGetter;
import com._1c.dmf.internal.sourceframework.types.expressions.AtTimeZoneTypeGetter;
import com._1c.dmf.internal.sourceframework.types.expressions.BooleanExpressionTypeGetter;
import com._1c.dmf.internal.sourceframework.types.expressions.CaseTypeGetter;
import com._1c.dmf.internal.sourceframework.types.expressions.CastArrayTypeGetter;
import com._1c.dmf.internal.sourceframework.types.expressions.CastNumericTypeGetter;
import com._1c.dmf.internal.sourceframework.types.expressions.CastToDateTimeTypeGetter;
import com._1c.dmf.internal.sourceframework.types.expressions.CastToDateTypeGetter;
import com._1c.dmf.internal.sourceframework.types.expressions.CastToTimeTypeGetter;
import com._1c.dmf.internal.sourceframework.types.expressions.CastTypeGetter;
import com._1c.dmf.internal.sourceframework.types.expressions.CoalesceTypeGetter;
import com._1c.dmf.internal.sourceframework.types.expressions.ColumnTypeGetter;
import com._1c.dmf.internal.sourceframework.types.expressions.ComposeTypeGetter;
import com._1c.dmf.internal.sourceframework.types.expressions.ConcatTypeGetter;
import com._1c.dmf.internal.sourceframework.types.expressions.ConstTypeGetter;
import com._1c.dmf.internal.sourceframework.types.expressions.CreateUUIDTypeGetter;
import com._1c.dmf.internal.sourceframework.types.expressions.DateAddTypeGetter;
import com._1c.dmf.internal.sourceframework.types.expressions.DateDiffTypeGetter;
import com._1c.dmf.internal.sourceframework.types.expressions.DateTimePartTypeGetter;
import com._1c.dmf.internal.sourceframework.types.expressions.DateTimeTypeGetter;
import com._1c.dmf.internal.sourceframework.types.expressions.DateTypeGetter;
import com._1c.dmf.internal.sourceframework.types.expressions.DbEngDateTimeConvertTypeGetter;
import com._1c.dmf.internal.sourceframework.types.expressions.FloorTypeGetter;
import com._1c.dmf.internal.sourceframework.types.expressions.FunctionTypeGetter;
import com._1c.dmf.internal.sourceframework.types.expressions.GuardedValueTypeGetter;
import com._1c.dmf.internal.sourceframework.types.expressions.LengthTypeGetter;
import com._1c.dmf.internal.sourceframework.types.expressions.MinMaxTypeGetter;
import com._1c.dmf.internal.sourceframework.types.expressions.NoSqlColumnPrecursorTypeGetter;
import com._1c.dmf.internal.sourceframework.types.expressions.NullTypeGetter;
import com._1c.dmf.internal.sourceframework.types.expressions.RoundTypeGetter;
import com._1c.dmf.internal.sourceframework.types.expressions.ScalarTypeGetter;
import com._1c.dmf.internal.sourceframework.types.expressions.SearchedCaseTypeGetter;
import com._1c.dmf.internal.sourceframework.types.expressions.StringExpressionTypeGetter;
import com._1c.dmf.internal.sourceframework.types.expressions.TruncateTypeGetter;
import com._1c.dmf.internal.sourceframework.types.expressions.UnaryNumericTypeGetter;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceAggregateFunction;
import com._1c.dmf.source.SourceExpression;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java8.util.function.Function;
import java8.util.stream.RefStreams;
import java8.util.stream.StreamSupport;

/**
 * Registry of source evaluators, type getters, expression mark evaluators and optimizers
 * of the source framework.
 */
public class SourceFrameworkModule {

    /**
     * Maps each source class to the evaluator whose evaluableType() returns it. The lambda casts
     * to raw IEvaluator, so every evaluator listed here must implement IEvaluator or class
     * initialization fails with a ClassCastException. Maps.uniqueIndex rejects two evaluators that
     * report the same type, and ImmutableMap rejects a null key. Either case also aborts
     * initialization of this class, so a new evaluator must handle a type not yet registered.
     * JoinedSourcesEvaluator is the only one built with an argument: it gets its own
     * SourceFilterer instance. The map keeps the listed order when iterated.
     */
    private static final ImmutableMap<Class<?>, ISourceEvaluator<? extends Source>> SOURCE_EVALUATORS =
            Maps.uniqueIndex(ImmutableList.<ISourceEvaluator<? extends Source>>of(
                    new CreateTemporarySqlTableSourceEvaluator(),
                    new CreateTemporaryTableSourceEvaluator(),
                    new CustomSourceEvaluator(),
                    new DistinctSourceEvaluator(),
                    new DualSourceEvaluator(),
                    new EmptySourceEvaluator(),
                    new FilteredSourceEvaluator(),
                    new FixedDataSourceEvaluator(),
                    new GroupBySourceEvaluator(),
                    new JoinedSourcesEvaluator(new SourceFilterer()),
                    new LimitedSourceEvaluator(),
                    new NitriteSourceEvaluator(),
                    new OrderedSourceEvaluator(),
                    new ProjectionSourceEvaluator(),
                    new RowNumeratorSourceEvaluator(),
                    new SourceWithOffsetEvaluator(),
                    new TemporaryTableSourceEvaluator(),
                    new UnionSourceEvaluator(),
                    new XodusSourceEvaluator(),
                    new SqlSourceEvaluator()
            ), evaluator -> ((IEvaluator) evaluator).evaluableType());
    /**
     * The entries come from two groups joined by RefStreams.concat. First are the getters held in
     * the EXPRESSIONS collections of five getter classes, each turned into a stream by
     * StreamSupport.stream and flattened. Second are the individually constructed getters. The
     * joined stream is handed to uniqueIndex as an iterator, and each getter is keyed by its
     * evaluableType(), so keys must be unique across both groups together. If a getter from one of
     * the EXPRESSIONS collections reports the same expression class as a standalone getter,
     * uniqueIndex throws and the class fails to initialize. The map's iteration order follows the
     * concatenation order, collection getters first.
     */
    private static final ImmutableMap<Class<?>, IExpressionTypeGetter<? extends SourceExpression>>
            EXPRESSION_TYPE_GETTERS = Maps.uniqueIndex(
                    RefStreams.<IExpressionTypeGetter<? extends SourceExpression>>concat(
                    RefStreams.of(ArithmeticExpressionTypeGetter.EXPRESSIONS,
                       BooleanExpressionTypeGetter.EXPRESSIONS,
                       MinMaxTypeGetter.EXPRESSIONS,
                       StringExpressionTypeGetter.EXPRESSIONS,
                       UnaryNumericTypeGetter.EXPRESSIONS)
                            .flatMap(x -> StreamSupport.stream(x)),
                    RefStreams.of(new AggregateFunctionTypeGetter(),
                       new AssertTypeGetter(),
                       new AtTimeZoneTypeGetter(),
                       new CaseTypeGetter(),
                       new CastArrayTypeGetter(),
                       new CastNumericTypeGetter(),
                       new CastToDateTimeTypeGetter(),
                       new CastToDateTypeGetter(),
                       new CastToTimeTypeGetter(),
                       new CastTypeGetter(),
                       new CoalesceTypeGetter(),
                       new ColumnTypeGetter(),
                       new ComposeTypeGetter(),
                       new ConcatTypeGetter(),
                       new ConstTypeGetter(),
                       new CreateUUIDTypeGetter(),
                       new DateAddTypeGetter(),
                       new DateDiffTypeGetter(),
                       new DateTimePartTypeGetter(),
                       new DateTimeTypeGetter(),
                       new DateTypeGetter(),
                       new DbEngDateTimeConvertTypeGetter(),
                       new FloorTypeGetter(),
                       new FunctionTypeGetter(),
                       new LengthTypeGetter(),
                       new NoSqlColumnPrecursorTypeGetter(),
                       new NullTypeGetter(),
                       new RoundTypeGetter(),
                       new ScalarTypeGetter(),
                       new SearchedCaseTypeGetter(),
                       new TruncateTypeGetter(),
                       new GuardedValueTypeGetter())
            ).iterator(), getter -> ((IEvaluator) getter).evaluableType());
    /**
     * Built the same way as the expression map. The getters in
     * LongAggregateTypeGetter.LONG_AGGREGATE_TYPE_GETTERS come first, followed by the min, max,
     * sum and avg getters. Each one is keyed by its evaluableType(), under the same rules: a
     * duplicate or a null type, or a getter that is not an IEvaluator, stops class initialization.
     */
    private static final ImmutableMap<Class<?>, IAggregateTypeGetter<? extends SourceAggregateFunction>>
            AGGREGATE_TYPE_GETTERS = Maps.uniqueIndex(
                    RefStreams.<IAggregateTypeGetter<? extends SourceAggregateFunction>>concat(
                    StreamSupport.stream(LongAggregateTypeGetter.LONG_AGGREGATE_TYPE_GETTERS),
                    RefStreams.of(new MinAggregateTypeGetter(),
                            new MaxAggregateTypeGetter(),
                            new SumAggregateTypeGetter(),
                            new AvgAggregateTypeGetter())
            ).iterator(), getter -> ((IEvaluator) getter).evaluableType());

    /**
     * Registered {@link ISourceEvaluator} types.
     *
     * @return
     *      map of {@link ISourceEvaluator source evaluators}
     *      indexed by {@link Source source} types
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static ImmutableMap<Class<?>, ISourceEvaluator<?>> getSourceEvaluators() {
        // The double cast through the raw ImmutableMap only widens the static value type from
        // ISourceEvaluator<? extends Source> to ISourceEvaluator<?>. A cast creates no copy, so
        // every caller receives the same shared instance, and being an ImmutableMap it cannot be
        // changed through this reference.
        return (ImmutableMap<Class<?>, ISourceEvaluator<?>>) (ImmutableMap) SOURCE_EVALUATORS;
    }

    /**
     * Registered {@link IExpressionTypeGetter} types.
     *
     * @return
     *      map of {@link IExpressionTypeGetter expression type getters}
     *      indexed by {@link SourceExpression expression} types
     */
    public static ImmutableMap<Class<?>, IExpressionTypeGetter<? extends SourceExpression>>
            getExpressionTypeGetters() {
        // Returns the single map built at class load, so every caller sees the same immutable
        // instance and cannot register more getters through it.
        return EXPRESSION_TYPE_GETTERS;
    }

    /**
     * Registered {@link IAggregateTypeGetter} types.
     *
     * @return
     *      map of {@link IAggregateTypeGetter aggregate type getters}
     *      indexed by {@link SourceAggregateFunction aggregate} types
     */
    public static ImmutableMap<Class<?>, IAggregateTypeGetter<? extends SourceAggregateFunction>>
            getAggregateTypeGetters() {
        // Returns the shared aggregate map built at class load; like the other maps it is the same
        // instance on every call.
        return AGGREGATE_TYPE_GETTERS;
    }

    /**
     * Registered special {@link IExpressionMarkEvaluator} types.
     *
     * @return
     *      list of {@link IExpressionMarkEvaluator special expression mark evaluators}
     */
    public static ImmutableList<IExpressionMarkEvaluator<?>> getSpecialExpressionMarkEvaluators() {
        // Unlike the maps, this list is created on each call, so every caller gets its own
        // evaluator instances rather than shared ones. ImmutableList.of keeps the written order:
        // the general evaluators come first, followed by the database-specific ones from the
        // mssql, postgresql and dbeng packages. A caller that depends on order sees exactly this
        // sequence.
        return ImmutableList.of(new CreateUUIDExpressionMarkEvaluator(),
                new DateTimePartExpressionMarkEvaluator(), new DateDiffExpressionMarkEvaluator(),
                new DateAddExpressionMarkEvaluator(), new AtTimeZoneExpressionMarkEvaluator(),
                new FloorExpressionMarkEvaluator(), new RightTrimExpressionMarkEvaluator(),
                new ToLowerExpressionMarkEvaluator(), new TruncateExpressionMarkEvaluator(),
                new CastExpressionMarkEvaluator(), new CastToDateExpressionMarkEvaluator(),
                new CastToDateTimeExpressionMarkEvaluator(), new CastToTimeExpressionMarkEvaluator(),
                new MsSqlDateExpressionMarkEvaluator(), new MsSqlDateTimeExpressionMarkEvaluator(),
                new MsSqlAtTimeZoneExpressionMarkEvaluator(), new PostgresqlDateExpressionMarkEvaluator(),
                new PostgresqlDateTimeExpressionMarkEvaluator(), new DbEngDateTimeConvertExpressionMarkEvaluator());
    }

    /**
     * Returns factories rather than optimizers, so each time a factory is applied to a context it
     * builds a new optimizer. ImmutableList preserves the order shown. SourceProcessor.optimize
     * applies the optimizers it receives in list order, each taking the previous result. For a
     * list built from these factories in this order, table source removal would run first and
     * group-by simplification last.
     */
    public static ImmutableList<Function<ISourceBaseContext, ISourceOptimizer>> getNecessarySourceOptimizers() {
        // RemoveTableSourceOptimizer::new fits Function<ISourceBaseContext, ISourceOptimizer>, so
        // its constructor receives the context. The four lambdas below ignore their argument c and
        // construct their optimizers with no arguments.
        return ImmutableList.of(RemoveTableSourceOptimizer::new,
                (c) -> new CreateNoSqlSourceOptimizer(),
                (c) -> new AmbiguousAliasOptimizer(),
                (c) -> new AggregationOptimizer(),
                (c) -> new SimplifyGroupByOptimizer());
    }

    /**
     * Same shape as the necessary list. FixedDataOptimizer::new and SqlConversionOptimizer::new
     * are constructor references, so those two optimizers receive the context. The
     * push-join-condition, no-SQL and unused-column optimizers are created without it. Each call
     * returns a new list holding the same five factories in this order.
     */
    public static ImmutableList<Function<ISourceBaseContext, ISourceOptimizer>> getOptionalSourceOptimizers() {
        return ImmutableList.of(
                (c) -> new PushJoinConditionOptimizer(),
                FixedDataOptimizer::new,
                (c) -> new NoSqlOptimizer(),
                (c) -> new UnusedColumnsEliminator(),
                SqlConversionOptimizer::new);
    }

    /**
     * The constructor reference serves as a Function<ISourceEvaluationContext,
     * SourceExpressionFunctionBuilder>. Each time a caller applies it to an evaluation context, a
     * new builder bound to that context is constructed.
     */
    public static Function<ISourceEvaluationContext, SourceExpressionFunctionBuilder> getFunctionBuilderSupplier() {
        return SourceExpressionFunctionBuilder::new;
    }
}
