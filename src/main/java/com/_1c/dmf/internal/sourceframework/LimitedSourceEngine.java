package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

public final class LimitedSourceEngine extends TransformingSourceEngineBase {

	private final int limit;

	public LimitedSourceEngine(ISourceEngine baseSourceEngine, int limit) {
		super(baseSourceEngine);
		this.limit = limit;
	}

	@Override
	public IRowSet getRowSet(@Nullable IRow externalRow) {
		return new LimitedRowSet(baseSourceEngine.getRowSet(externalRow), limit);
	}

	private static class LimitedRowSet implements IRowSet {

		private final IRowSet rowSet;
		/**
		 * Counts down on every next() call, whether or not the base row set still has rows.
		 */
		private int recordsLeft;

		private LimitedRowSet(IRowSet rowSet, int limit) {
			Preconditions.checkNotNull(rowSet, "rowSet must not be null");

			this.rowSet = rowSet;
			this.recordsLeft = limit;
		}

		@Override
		public IRow getRow() {
			return rowSet.getRow();
		}

		@Override
		public IRow getDetachedRow() {
			return rowSet.getDetachedRow();
		}

		@Override
		public boolean next() {
			// The decrement comes first, so with limit 2 the first two calls reach the base row
			// set and the third returns false without calling it. A limit of zero or less yields
			// no rows.
			return --recordsLeft >= 0 && rowSet.next();
		}

		@Override
		public void close() {
			rowSet.close();
		}

		@Override
		public ImmutableSet<SourceIdentifier> getPossibleSourceAliases() {
			return rowSet.getPossibleSourceAliases();
		}

		@Override
		public ImmutableList<ColumnSourceExpression> getColumns() {
			return rowSet.getColumns();
		}
	}
}
