/*
 * For each non-SQL source in a tree, finds the single SqlSourceId shared by the SQL sources
 * reached while visiting it, if there is one. A stack of accumulators mirrors the recursion: an
 * SQL source merges its id into the top accumulator, while any other source pushes a fresh one,
 * visits its children, and merges the result into its parent before popping it. The constructor
 * seeds a root accumulator so that the parent index is valid at the top level.
 */
package com._1c.dmf.internal.sourceframework.optimizers;

import com._1c.dmf.source.Source;
import com._1c.dmf.source.SqlSource;
import com._1c.dmf.source.SqlSourceId;
import com.e1c.annotations.Nullable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

final class FindCommonSqlSourceIdVisitor extends VoidSourceAggregator {
	/**
	 * Keyed by identity, so equal but distinct source objects get separate entries.
	 */
	private final Map<Source, SqlSourceId> commonSqlSourceId = Maps.newIdentityHashMap();
	private final List<CommonSqlSourceId> commonIdStack = Lists.newArrayList();

	FindCommonSqlSourceIdVisitor() {
		// The root accumulator is never popped and keeps the merged result for the whole tree.
		commonIdStack.add(new CommonSqlSourceId());
	}

	@Override
	public Void visit(Source source) {
		if (source instanceof SqlSource) {
			commonIdStack.get(commonIdStack.size() - 1)
					.merge(((SqlSource) source).getSqlSourceId());
			return null;
		}
		CommonSqlSourceId commonId = new CommonSqlSourceId();
		commonIdStack.add(commonId);
		super.visit(source);
		// A subtree with no SQL source has a null id and is not recorded, even though it still
		// counts as common.
		if (commonId.isCommonId() && commonId.getSqlSourceId() != null) {
			commonSqlSourceId.put(source, commonId.getSqlSourceId());
		}
		// Merging into the parent before popping carries conflicts upward; for example, children
		// with ids A and B make this node non-common and with it every ancestor.
		commonIdStack.get(commonIdStack.size() - 2).merge(commonId);
		commonIdStack.remove(commonIdStack.size() - 1);
		return null;
	}

	public Map<Source, SqlSourceId> getCommonSqlSourceId() {
		return commonSqlSourceId;
	}

	static final class CommonSqlSourceId {
		private boolean commonId = true;
		private SqlSourceId sqlSourceId = null;

		private CommonSqlSourceId() {
		}

		/**
		 * A non-common child makes this accumulator non-common; a common child contributes only
		 * its id.
		 */
		void merge(CommonSqlSourceId other) {
			if (!other.commonId) {
				commonId = false;
			} else {
				merge(other.sqlSourceId);
			}
		}

		/**
		 * Null ids are ignored and the first non-null id is kept; A then A stays common, while A
		 * then B does not.
		 */
		void merge(@Nullable SqlSourceId sqlSourceId) {
			if (this.sqlSourceId == null) {
				this.sqlSourceId = sqlSourceId;
			} else if (sqlSourceId != null && !this.sqlSourceId.equals(sqlSourceId)) {
				commonId = false;
			}
		}

		public boolean isCommonId() {
			return commonId;
		}

		@Nullable
		public SqlSourceId getSqlSourceId() {
			return sqlSourceId;
		}
	}
}
