/*
 * Exposes what an evaluation works against: settings, the database type and optional DBMS version
 * for each SQL source, connection maps keyed by source id for custom, SQL and NoSQL sources, and
 * temporary tables created or looked up by alias. createEvaluationContext returns an
 * ISourceEvaluationContext, which extends this interface.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.nosql.INoSqlStore;
import com._1c.dmf.source.CustomSourceId;
import com._1c.dmf.source.NoSqlStoreId;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.SqlSourceId;
import com._1c.dmf.sourceframework.ICustomSourceConnection;
import com._1c.dmf.sourceframework.settings.ISourceSettings;
import com._1c.dmf.sql.operators.TableDescription;
import com._1c.dmf.sqlframework.IDbmsVersion;
import com._1c.dmf.sqlframework.ISqlExecutor;
import com.e1c.annotations.Nullable;

import java.util.Map;

/**
 * Interface of query evaluation context. It is used for hold information about connections and external values.
 */
public interface ISourceBaseContext
{
	/**
	 * Returns service settings.
	 * @return service settings.
	 */
	ISourceSettings getSettings();

	DatabaseType getDbType(SqlSourceId sourceId);

	/**
	 * May return null for a source.
	 */
	@Nullable
	IDbmsVersion getDbmsVersion(SqlSourceId sourceId);

	Map<CustomSourceId, ICustomSourceConnection> getCustomSources();

	Map<SqlSourceId, ISqlExecutor> getSqlExecutors();

	Map<NoSqlStoreId, INoSqlStore> getNoSqlStores();

	/**
	 * The create and get methods below take the same alias, so a table made here is later looked
	 * up by that alias.
	 */
	TemporaryTableStorage.IRowStorage createTemporaryTable(SourceIdentifier alias);

	TemporaryTableStorage.IRowStorage getTemporaryTable(SourceIdentifier alias);

	TableDescription getSqlTemporaryTableName(SourceIdentifier alias, SqlSourceId sourceId);

	ISourceEvaluationContext createEvaluationContext(Source source);
}
