/*
 * Creates source processors from SQL executors, NoSQL stores, custom source connections and an
 * optional temporary table storage. Both convenience overloads end in the full create method.
 */
package com._1c.dmf.sourceframework;

import com._1c.dmf.nosql.INoSqlStore;
import com._1c.dmf.source.CustomSourceId;
import com._1c.dmf.source.NoSqlStoreId;
import com._1c.dmf.source.SqlSourceId;
import com._1c.dmf.sourceframework.settings.ISourceSettings;
import com._1c.dmf.sourceframework.settings.SourceSettings;
import com._1c.dmf.sqlframework.ISqlExecutor;
import com.e1c.annotations.Nullable;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.Map;

public interface ISourceProcessorFactory {

	default ISourceProcessor create(ISqlExecutor sqlExecutor) {
		// Registers the single executor under the default SQL source id.
		return create(ImmutableMap.of(SqlSourceId.defaultId(), sqlExecutor));
	}

	default ISourceProcessor create(Map<SqlSourceId, ISqlExecutor> sqlExecutors) {
		// Uses default settings, no NoSQL stores, no custom sources and no temporary table
		// storage.
		return create(SourceSettings.DEFAULT_SETTINGS, sqlExecutors, Collections.emptyMap(), Collections.emptyMap(),
				null);
	}

	ISourceProcessor create(ISourceSettings settings, Map<SqlSourceId, ISqlExecutor> sqlExecutors,
			Map<NoSqlStoreId, INoSqlStore> noSqlStores, Map<CustomSourceId, ICustomSourceConnection> customSources,
			@Nullable ITemporaryTableStorage temporaryTableStorage);
}
