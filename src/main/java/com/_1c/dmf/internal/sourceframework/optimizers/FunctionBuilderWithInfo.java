/*
 * Builds expression functions against an evaluation context with no real connections, then reports
 * whether building touched any source or connection. create puts three InaccessibleMap objects
 * into both a ContextWithInaccessibleConnections and a FunctionBuilderSupplier. It returns
 * whatever builder the supplier made while the context was being constructed, or null if the
 * supplier was never called then. The builder sets usingSource when it visits a source or a column
 * expression, and isUsingConnections asks each map whether it was read. reset clears both kinds of
 * record so that one builder can be checked again.
 */
package com._1c.dmf.internal.sourceframework.optimizers;

import com._1c.dmf.internal.sourceframework.ISourceEngine;
import com._1c.dmf.internal.sourceframework.ISourceEvaluationContext;
import com._1c.dmf.internal.sourceframework.ISourceEvaluator;
import com._1c.dmf.internal.sourceframework.SourceEvaluationContext;
import com._1c.dmf.internal.sourceframework.SourceExpressionFunctionBuilder;
import com._1c.dmf.internal.sourceframework.SourceFrameworkModule;
import com._1c.dmf.internal.sourceframework.TemporaryTableStorage;
import com._1c.dmf.internal.sourceframework.expression.ISourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.types.TypeGetter;
import com._1c.dmf.nosql.INoSqlStore;
import com._1c.dmf.source.CustomSourceId;
import com._1c.dmf.source.NoSqlStoreId;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceException;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.SqlSourceId;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com._1c.dmf.sourceframework.ICustomSourceConnection;
import com._1c.dmf.sourceframework.settings.ISourceSettings;
import com._1c.dmf.sqlframework.ISqlExecutor;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import java8.util.function.Function;
import java8.util.stream.StreamSupport;

/**
 * Расширение {@link SourceExpressionFunctionBuilder},
 * позволяющего узнать используются ли соединения и/или источники.
 */
final class FunctionBuilderWithInfo
    extends SourceExpressionFunctionBuilder
{
    /**
     * The same map objects the context returns, so reads made through the context show up here.
     */
    private final ImmutableList<InaccessibleMap<?, ?>> maps;
    private boolean usingSource;

    /**
     * Created only through FunctionBuilderSupplier.apply.
     */
    private FunctionBuilderWithInfo(ISourceEvaluationContext context, ImmutableList<InaccessibleMap<?, ?>> maps)
    {
        super(context);
        Preconditions.checkNotNull(maps, "maps must not be null");
        this.maps = maps;
    }

    @Override
    public ISourceEngine visit(Source source)
    {
        // Set before delegating, so the flag stays set even if super.visit throws.
        usingSource = true;
        return super.visit(source);
    }

    @Override
    public ISourceExpressionFunction visit(SourceExpression expression)
    {
        // A column expression reads a source column, so it counts as using a source.
        if (expression instanceof ColumnSourceExpression)
            usingSource = true;
        return super.visit(expression);
    }

    public boolean isUsingSource()
    {
        return usingSource;
    }

    public boolean isUsingConnections()
    {
        // True if any read method was called on any of the three maps, for example get on the SQL
        // executor map.
        return StreamSupport.stream(maps).anyMatch(InaccessibleMap::isAccessed);
    }

    /**
     * Clears only this class's flags; state held by the superclass is left as it is.
     */
    public void reset()
    {
        usingSource = false;
        StreamSupport.stream(maps).forEach(InaccessibleMap::reset);
    }

    /**
     * Создание {@link FunctionBuilderWithInfo}.
     *
     * @param settings настройки источников
     * @param source источник, в котором могут быть надействительные соединения
     * @return построитель
     */
    public static FunctionBuilderWithInfo create(ISourceSettings settings, Source source)
    {
        // For any key, get returns the map's Inaccessible connection object, and put, remove,
        // putAll or clear throw UnsupportedOperationException.
        InaccessibleMap<SqlSourceId, ISqlExecutor> sqlExecutors = new InaccessibleMap<>(new InaccessibleSqlConnection());
        InaccessibleMap<NoSqlStoreId, INoSqlStore> noSqlStores = new InaccessibleMap<>(new InaccessibleNoSqlStore());
        InaccessibleMap<CustomSourceId, ICustomSourceConnection> customSources =
            new InaccessibleMap<>(new InaccessibleCustomSourceConnection());

        FunctionBuilderSupplier functionBuilderSupplier = new FunctionBuilderSupplier(
            ImmutableList.of(sqlExecutors, noSqlStores, customSources));
        // The context is not stored; the caller reaches it only through the builder it created.
        new ContextWithInaccessibleConnections(SourceFrameworkModule.getSourceEvaluators(), ImmutableMap.of(),
            ImmutableMap.of(), ImmutableMap.of(), settings, functionBuilderSupplier, null,
            TypeGetter.create(source), sqlExecutors, noSqlStores, customSources);
        return functionBuilderSupplier.getFunctionBuilder();
    }

    /**
     * Answers connection lookups from the recording maps instead of the empty maps passed to the
     * superclass.
     */
    private static class ContextWithInaccessibleConnections
        extends SourceEvaluationContext
    {
        private final InaccessibleMap<SqlSourceId, ISqlExecutor> sqlExecutors;
        private final InaccessibleMap<NoSqlStoreId, INoSqlStore> noSqlStores;
        private final InaccessibleMap<CustomSourceId, ICustomSourceConnection> customSources;

        private ContextWithInaccessibleConnections(ImmutableMap<Class<?>, ISourceEvaluator<?>> sourceEvaluators,
            ImmutableMap<SqlSourceId, ISqlExecutor> sqlExecutors,
            ImmutableMap<NoSqlStoreId, INoSqlStore> noSqlStores,
            ImmutableMap<CustomSourceId, ICustomSourceConnection> customSources,
            ISourceSettings settings, Function<ISourceEvaluationContext, SourceExpressionFunctionBuilder> functionBuilderSupplier,
            @Nullable TemporaryTableStorage temporaryTableStorage, TypeGetter typeGetter,
            InaccessibleMap<SqlSourceId, ISqlExecutor> temporaryExecutors,
            InaccessibleMap<NoSqlStoreId, INoSqlStore> temporaryStores,
            InaccessibleMap<CustomSourceId, ICustomSourceConnection> temporaryCustomSources)
        {
            // The fields are assigned only after super returns, so the getters below return null
            // if they are called from the superclass constructor.
            super(sourceEvaluators, sqlExecutors, noSqlStores, customSources, settings, functionBuilderSupplier,
                temporaryTableStorage, typeGetter);
            this.sqlExecutors = temporaryExecutors;
            this.noSqlStores = temporaryStores;
            this.customSources = temporaryCustomSources;
        }

        @Override
        public Map<SqlSourceId, ISqlExecutor> getSqlExecutors()
        {
            return sqlExecutors;
        }

        @Override
        public Map<NoSqlStoreId, INoSqlStore> getNoSqlStores()
        {
            return noSqlStores;
        }

        @Override
        public Map<CustomSourceId, ICustomSourceConnection> getCustomSources()
        {
            return customSources;
        }
    }

    /**
     * Hands out exactly one FunctionBuilderWithInfo, built from the context passed in, and keeps
     * it for create to return.
     */
    private static class FunctionBuilderSupplier
        implements Function<ISourceEvaluationContext, SourceExpressionFunctionBuilder>
    {
        private final ImmutableList<InaccessibleMap<?, ?>> maps;

        private FunctionBuilderWithInfo functionBuilder;

        private FunctionBuilderSupplier(ImmutableList<InaccessibleMap<?, ?>> maps)
        {
            Preconditions.checkNotNull(maps, "maps must not be null");
            this.maps = maps;
            this.functionBuilder = null;
        }

        @Override
        public SourceExpressionFunctionBuilder apply(ISourceEvaluationContext context)
        {
            // A second call throws SourceException, so one supplier never yields two builders.
            if (functionBuilder == null)
                functionBuilder = new FunctionBuilderWithInfo(context, maps);
            else
                throw new SourceException("Supplier called multiple times");

            return functionBuilder;
        }

        /**
         * Null until apply has been called.
         */
        public FunctionBuilderWithInfo getFunctionBuilder()
        {
            return functionBuilder;
        }
    }
}
