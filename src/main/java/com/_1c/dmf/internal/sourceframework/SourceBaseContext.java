/*
 * Holds the immutable resources shared by source evaluation: evaluators keyed by source class, SQL
 * executors, NoSQL stores, custom connections, settings, the function-builder factory and an
 * optional temporary table storage. It answers lookups on these resources, and the database type
 * of every executor is read once, at construction. Each createEvaluationContext call passes all of
 * them, plus a type getter for the given source, to a new SourceEvaluationContext, so evaluation
 * state lives in that context and not here.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.internal.sourceframework.types.TypeGetter;
import com._1c.dmf.nosql.INoSqlStore;
import com._1c.dmf.source.CustomSourceId;
import com._1c.dmf.source.NoSqlStoreId;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.SqlSourceId;
import com._1c.dmf.sourceframework.ICustomSourceConnection;
import com._1c.dmf.sourceframework.settings.ISourceSettings;
import com._1c.dmf.sql.operators.SqlOperators;
import com._1c.dmf.sql.operators.TableDescription;
import com._1c.dmf.sqlframework.IDbmsVersion;
import com._1c.dmf.sqlframework.ISqlExecutor;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

import java8.util.function.Function;

/**
 * Базовый контекст источников, из которого создаются контексты вычисления {@link SourceEvaluationContext}.
 */
public class SourceBaseContext implements ISourceBaseContext
{
    /**
     * Protected so the evaluation subclass can find an evaluator by source class.
     */
    protected final ImmutableMap<Class<?>, ISourceEvaluator<?>> sourceEvaluators;
    private final ImmutableMap<SqlSourceId, ISqlExecutor> sqlExecutors;
    /**
     * Snapshot of each executor's database type, keyed the same way as sqlExecutors.
     */
    private final ImmutableMap<SqlSourceId, DatabaseType> databaseTypes;
    private final ImmutableMap<NoSqlStoreId, INoSqlStore> noSqlStores;
    private final ImmutableMap<CustomSourceId, ICustomSourceConnection> customSources;
    private final Function<ISourceEvaluationContext, SourceExpressionFunctionBuilder> functionBuilderSupplier;
    private final ISourceSettings settings;
    /**
     * May be null; the temporary table methods below then fail with NullPointerException.
     */
    private final TemporaryTableStorage temporaryTableStorage;

    /**
     * Создает базовый контекст источников.
     *
     * @param sourceEvaluators вычислители источников данных
     * @param sqlExecutors исполнители SQL запросов
     * @param noSqlStores хранилища таблиц
     * @param customSources пользовательские хранилища данных
     * @param settings настройки выполнения запросов
     * @param functionBuilderSupplier фабрика, создающая построителя функций для вычисления выражений источника
     * @param temporaryTableStorage хранилище временных таблиц, в котором будут создаваться или находиться
     *                              временные таблицы по их идентификаторам.
     *                              <code>null</code>, если оно не требуется.
     * @see ISourceEvaluationContextFactory#create(ISourceSettings, Map, Map, Map, ITemporaryTableStorage)
     */
    protected SourceBaseContext(
            ImmutableMap<Class<?>, ISourceEvaluator<?>> sourceEvaluators,
            ImmutableMap<SqlSourceId, ISqlExecutor> sqlExecutors,
            ImmutableMap<NoSqlStoreId, INoSqlStore> noSqlStores,
            ImmutableMap<CustomSourceId, ICustomSourceConnection> customSources,
            ISourceSettings settings,
            Function<ISourceEvaluationContext, SourceExpressionFunctionBuilder> functionBuilderSupplier,
            @Nullable TemporaryTableStorage temporaryTableStorage)
    {
        Preconditions.checkNotNull(sourceEvaluators, "sourceEvaluators must not be null");
        Preconditions.checkNotNull(sqlExecutors, "sqlExecutors must not be null");
        Preconditions.checkNotNull(noSqlStores, "noSqlStores must not be null");
        Preconditions.checkNotNull(customSources, "customSources must not be null");
        Preconditions.checkNotNull(functionBuilderSupplier, "functionBuilderSupplier must not be null");
        // temporaryTableStorage is the only argument left unchecked, which matches its @Nullable
        // annotation.
        Preconditions.checkNotNull(settings, "settings must not be null");

        this.sourceEvaluators = sourceEvaluators;
        this.sqlExecutors = sqlExecutors;
        // transformValues returns a lazy view that would call getDatabaseType on every lookup.
        // copyOf evaluates it once per executor here, so a failure in getDatabaseType shows up at
        // construction.
        this.databaseTypes = ImmutableMap.copyOf(Maps.transformValues(sqlExecutors,
                                                                      ISqlExecutor::getDatabaseType));
        this.noSqlStores = noSqlStores;
        this.customSources = customSources;
        this.functionBuilderSupplier = functionBuilderSupplier;
        this.settings = settings;
        this.temporaryTableStorage = temporaryTableStorage;
    }

    @Override
    public ISourceSettings getSettings()
    {
        return settings;
    }

    @Override
    public Map<SqlSourceId, ISqlExecutor> getSqlExecutors()
    {
        return sqlExecutors;
    }

    @Override
    public DatabaseType getDbType(SqlSourceId sqlSourceId)
    {
        // Returns null for an id that has no executor, since ImmutableMap.get returns null for
        // absent keys.
        return databaseTypes.get(sqlSourceId);
    }

    @Override
    @Nullable
    public IDbmsVersion getDbmsVersion(SqlSourceId sqlSourceId)
    {
        // Uses the same absent-id rule as getDbType, but asks the executor for its version on
        // every call instead of caching it.
        ISqlExecutor executor = sqlExecutors.get(sqlSourceId);
        return
                executor != null
                        ? executor.getDbmsVersion()
                        : null;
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

    @Override
    public TableDescription getSqlTemporaryTableName(SourceIdentifier tableName,
                                                     SqlSourceId sqlSourceId)
    {
        // The name depends only on tableName and sqlSourceId is not used, so one SourceIdentifier
        // maps to the same description for every SQL source.
        return SqlOperators.tableDescription(null, tableName.toSqlName(), true);
    }
    @Override
    public TemporaryTableStorage.IRowStorage createTemporaryTable(SourceIdentifier tableName)
    {
        // Requires a storage to have been supplied; creation is delegated to it, keyed by the
        // table identifier.
        return temporaryTableStorage.createRowStorage(tableName);
    }

    @Override
    public TemporaryTableStorage.IRowStorage getTemporaryTable(SourceIdentifier tableName)
    {
        // Looks the table up by the same identifier that was used in createTemporaryTable.
        return temporaryTableStorage.getById(tableName);
    }

    /**
     * Создает контекст вычисления, типы выражений в котором определяются по заданному источнику.
     *
     * @param source источник, по которому определяются типы выражений
     * @return контекст вычисления выражений
     */
    @Override
    public ISourceEvaluationContext createEvaluationContext(Source source)
    {
        // Each call returns a new context with its own empty source stack. The shared maps and
        // settings are passed by reference, while the supplier creates a new function builder
        // inside that context.
        return new SourceEvaluationContext(sourceEvaluators,
                                           sqlExecutors,
                                           noSqlStores,
                                           customSources,
                                           settings,
                                           functionBuilderSupplier,
                                           temporaryTableStorage,
                                           TypeGetter.create(source));
    }
}
