package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.common.evaluation.IEvaluator;
import com._1c.dmf.nosql.INoSqlStore;
import com._1c.dmf.source.CustomSourceId;
import com._1c.dmf.source.NoSqlStoreId;
import com._1c.dmf.source.SourceException;
import com._1c.dmf.source.SqlSourceId;
import com._1c.dmf.sourceframework.ICustomSourceConnection;
import com._1c.dmf.sourceframework.ITemporaryTableStorage;
import com._1c.dmf.sourceframework.settings.ISourceSettings;
import com._1c.dmf.sourceframework.settings.SourceSettings;
import com._1c.dmf.sqlframework.ISqlExecutor;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;

import java8.util.function.Function;

/**
 * Прямая реализация фабрики контекста источников.
 */
public class SourceEvaluationContextFactory implements ISourceEvaluationContextFactory
{
    /**
     * One evaluator per evaluable source class.
     */
    private final ImmutableMap<Class<?>, ISourceEvaluator<?>> sourceEvaluators;
    private final Function<ISourceEvaluationContext, SourceExpressionFunctionBuilder> functionBuilderSupplier;

    /**
     * Создает фабрику контекста вычислений источников.
     *
     * @param sourceEvaluators {@link ISourceEvaluator#evaluableType()} вычислителей источников не могут повторяться.
     * @param functionBuilderSupplier фабрика, создающая построителя функций для вычисления выражений источника.
     *                                При создании контекста вычисления будет вызван метод
     *                                {@link Function#apply(Object)} с контекстом в качестве аргумента.
     *                                Метод apply вызывается в конструкторе {@link SourceEvaluationContext},
     *                                поэтому должен уметь работать с неполностью
     *                                инициализированным контекстом.
     */
    public SourceEvaluationContextFactory(ImmutableSet<ISourceEvaluator<?>> sourceEvaluators,
                                          Function<ISourceEvaluationContext, SourceExpressionFunctionBuilder> functionBuilderSupplier)
    {
        // uniqueIndex throws IllegalArgumentException when two evaluators report the same
        // evaluable type.
        this(Maps.uniqueIndex(sourceEvaluators, IEvaluator::evaluableType),
             functionBuilderSupplier);
    }

    /**
     * Создает фабрику контекста вычислений источников.
     *
     * @param sourceEvaluators индекс по {@link ISourceEvaluator#evaluableType()} вычислителей источников.
     * @param functionBuilderSupplier фабрика, создающая построителя функций для вычисления выражений источника.
     *                                При создании контекста вычисления будет вызван метод
     *                                {@link Function#apply(Object)} с контекстом в качестве аргумента.
     *                                Метод apply вызывается в конструкторе {@link SourceEvaluationContext},
     *                                поэтому должен уметь работать с неполностью
     *                                инициализированным контекстом.
     */
    public SourceEvaluationContextFactory(
        ImmutableMap<Class<?>, ISourceEvaluator<?>> sourceEvaluators,
        Function<ISourceEvaluationContext, SourceExpressionFunctionBuilder> functionBuilderSupplier)
    {
        Preconditions.checkNotNull(sourceEvaluators, "sourceEvaluators must not be null");
        Preconditions.checkNotNull(functionBuilderSupplier, "functionBuilderSupplier must not be null");

        this.sourceEvaluators = sourceEvaluators;
        this.functionBuilderSupplier = functionBuilderSupplier;
    }

    @Override
    public ISourceBaseContext create(ISqlExecutor sqlExecutor)
    {
        // The single executor is registered under the default SQL source id.
        return create(ImmutableMap.of(SqlSourceId.defaultId(), sqlExecutor));
    }

    @Override
    public ISourceBaseContext create(Map<SqlSourceId, ISqlExecutor> sqlExecutors)
    {
        // Uses default settings, no NoSQL stores, no custom sources and no temporary table
        // storage, so temporary table calls on the result fail.
        return create(SourceSettings.DEFAULT_SETTINGS,
                      sqlExecutors,
                      Collections.emptyMap(),
                      Collections.emptyMap(),
                      null);
    }

    @Override
    public ISourceBaseContext create(ISourceSettings settings,
                                     Map<SqlSourceId, ISqlExecutor> sqlExecutors,
                                     Map<NoSqlStoreId, INoSqlStore> noSqlStores,
                                     Map<CustomSourceId, ICustomSourceConnection> customSources,
                                     @Nullable ITemporaryTableStorage temporaryTableStorage)
    {
        // Only the package's own TemporaryTableStorage type is accepted, since the context calls
        // its concrete methods; null is allowed.
        if (temporaryTableStorage != null
            && !(temporaryTableStorage instanceof TemporaryTableStorage))
        {
            throw new SourceException(String.format("Invalid temporary table storage %s. Use TemporaryTableStorageFactory",
                                                    temporaryTableStorage));
        }
        // The maps are copied, so later changes to the caller's maps do not reach the context.
        // ImmutableMap.copyOf rejects null keys and values.
        return new SourceBaseContext(sourceEvaluators,
                                     ImmutableMap.copyOf(sqlExecutors),
                                     ImmutableMap.copyOf(noSqlStores),
                                     ImmutableMap.copyOf(customSources),
                                     settings,
                                     functionBuilderSupplier,
                                     (TemporaryTableStorage)temporaryTableStorage);
    }
}
