package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.nosql.INoSqlStore;
import com._1c.dmf.source.CustomSourceId;
import com._1c.dmf.source.NoSqlStoreId;
import com._1c.dmf.source.SqlSourceId;
import com._1c.dmf.sourceframework.ICustomSourceConnection;
import com._1c.dmf.sourceframework.ITemporaryTableStorage;
import com._1c.dmf.sourceframework.settings.ISourceSettings;
import com._1c.dmf.sqlframework.ISqlExecutor;
import com.e1c.annotations.Nullable;

import java.util.Map;

/**
 * Factories for evaluation contexts; only the extended overload supports inner calculated sources.
 */
public interface ISourceEvaluationContextFactory
{

	/**
	 * This method are used to create context for executing simple queries with SQL sources only. Creates calculation
	 * context with only database sources. Inner calculated sources are not supported. There is only one data server
	 * for all sources
	 * @param sqlExecutor object for executing sql query
	 * @return context for evaluating sources
	 */
	public ISourceBaseContext create(ISqlExecutor sqlExecutor);

	/**
	 * This method are used to create context for executing simple queries with SQL sources only. Creates calculation
	 * context with only database sources. Inner calculated sources are not supported.
	 * @param sqlExecutors list of context to work with sources
	 * @return context for evaluating sources
	 */
	public ISourceBaseContext create(Map<SqlSourceId, ISqlExecutor> sqlExecutors);

	/**
	 * Creates calculation context with extended set of data sources. Inner calculated sources are supported.
	 * Passed parameter objects will be filled during evaluation.
	 * @param settings service settings
	 * @param sqlExecutors sql executors to work with sql sources
	 * @param noSqlStores no sql stores to work with no sql sources
	 * @param customSources Map of {@link CustomSourceId} to corresponding {@link ICustomSourceConnection} objects
	 * @param temporaryTableService temporary table storage, may be {@code null}
	 * @return context for evaluating sources
	 */
	public ISourceBaseContext create(
		ISourceSettings settings,
		Map<SqlSourceId, ISqlExecutor> sqlExecutors,
		Map<NoSqlStoreId, INoSqlStore> noSqlStores,
		Map<CustomSourceId, ICustomSourceConnection> customSources,
		@Nullable ITemporaryTableStorage temporaryTableService);

}
