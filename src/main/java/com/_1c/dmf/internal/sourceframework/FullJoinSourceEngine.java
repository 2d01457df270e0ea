/*
 * Builds a full join from two existing joins. First it returns every row of the left-join engine.
 * Then it returns only the rows of the right-join engine whose left part is missing, so matched
 * pairs are not returned twice. Both engines get the same external row. The accessors read from
 * whichever side is currently being iterated.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

public class FullJoinSourceEngine implements ISourceEngine {

	private final ISourceEngine leftJoinSourceEngine;
	private final ISourceEngine rightJoinSourceEngine;

	public FullJoinSourceEngine(ISourceEngine leftJoinSourceEngine, ISourceEngine rightJoinSourceEngine) {
		Preconditions.checkNotNull(leftJoinSourceEngine, "leftJoinSourceEngine must not be null");
		Preconditions.checkNotNull(rightJoinSourceEngine, "rightJoinSourceEngine must not be null");
		this.leftJoinSourceEngine = leftJoinSourceEngine;
		this.rightJoinSourceEngine = rightJoinSourceEngine;
	}

	@Override
	public IRowSet getRowSet(@Nullable IRow externalRow) {
		// Both row sets are opened straight away, even though the right one is only read after the
		// left one is exhausted.
		return new FullJoinRowSet(leftJoinSourceEngine.getRowSet(externalRow), rightJoinSourceEngine
				.getRowSet(externalRow));
	}

	private static class FullJoinRowSet implements IRowSet {

		private final IRowSet leftJoinRowSet;
		private final IRowSet rightJoinRowSet;

		/**
		 * True while the left join is being read; it is cleared once the left join runs out and
		 * never set again, and every accessor switches sides on it.
		 */
		private boolean onLeft;

		private FullJoinRowSet(IRowSet leftJoinRowSet, IRowSet rightJoinRowSet) {
			Preconditions.checkNotNull(leftJoinRowSet, "leftJoinRowSet must not be null");
			Preconditions.checkNotNull(rightJoinRowSet, "rightJoinRowSet must not be null");
			this.leftJoinRowSet = leftJoinRowSet;
			this.rightJoinRowSet = rightJoinRowSet;
			this.onLeft = true;
		}

		@Override
		public boolean next() {
			if (onLeft) {
				if (leftJoinRowSet.next()) {
					return true;
				}
				onLeft = false;
			}
			while (rightJoinRowSet.next()) {
				// Rows of the right join must be IJoinedRow, otherwise this cast fails. With
				// left-join rows A (matched) and B, and right-join rows A (matched) and C, the
				// output is A, B, then C only.
				if (!((JoinedRowSet.IJoinedRow) rightJoinRowSet.getRow()).leftPartExists()) {
					return true;
				}
			}
			return false;
		}

		@Override
		public IRow getRow() {
			return onLeft ? leftJoinRowSet.getRow() : rightJoinRowSet.getRow();
		}

		@Override
		public IRow getDetachedRow() {
			return onLeft ? leftJoinRowSet.getDetachedRow() : rightJoinRowSet.getDetachedRow();
		}

		@Override
		public void close() {
			// The finally block makes sure the right row set is closed even if closing the left
			// one throws.
			try {
				leftJoinRowSet.close();
			} finally {
				rightJoinRowSet.close();
			}
		}

		@Override
		public ImmutableSet<SourceIdentifier> getPossibleSourceAliases() {
			return onLeft ? leftJoinRowSet.getPossibleSourceAliases() : rightJoinRowSet.getPossibleSourceAliases();
		}

		@Override
		public ImmutableList<ColumnSourceExpression> getColumns() {
			return onLeft ? leftJoinRowSet.getColumns() : rightJoinRowSet.getColumns();
		}
	}

}
