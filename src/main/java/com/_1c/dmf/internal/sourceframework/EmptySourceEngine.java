/*
 * Represents a source with known columns but no rows. Every request gets the same row set. Its
 * next always returns false, its current-row accessors throw, and its columns and source aliases
 * still describe the schema.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.SourceException;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

public class EmptySourceEngine implements ISourceEngine {

	/**
	 * Built once and returned for every call, whatever the external row. It is shareable because
	 * it keeps no cursor position.
	 */
	private final EmptyRowSet rowSet;

	@SuppressWarnings("null")
	public EmptySourceEngine(ImmutableList<ColumnSourceExpression> columns) {
		this.rowSet = new EmptyRowSet(columns);
	}

	@Override
	public IRowSet getRowSet(IRow externalRow) {
		return rowSet;
	}

	private static final class EmptyRowSet implements IRowSet {

		private final ImmutableList<ColumnSourceExpression> columns;
		/**
		 * Computed from the columns on first request and cached; it is marked transient, so a
		 * deserialized copy would compute it again.
		 */
		private transient ImmutableSet<SourceIdentifier> possibleAliases = null;

		private EmptyRowSet(ImmutableList<ColumnSourceExpression> columns) {
			Preconditions.checkNotNull(columns, "columns must not be null");
			this.columns = columns;
		}

		@Override
		public boolean next() {
			return false;
		}

		@Override
		public IRow getRow() {
			// Since next never returns true there is never a current row, so both row accessors
			// always throw.
			throw new SourceException(IMessagesList.Messages.row_set_does_not_have_current_row());
		}

		@Override
		public IRow getDetachedRow() {
			throw new SourceException(IMessagesList.Messages.row_set_does_not_have_current_row());
		}

		@Override
		public void close() {
		}

		@Override
		public ImmutableSet<SourceIdentifier> getPossibleSourceAliases() {
			if (possibleAliases == null) {
				possibleAliases = AbstractEntityWithColumns.computePossibleAliases(columns);
			}
			return possibleAliases;
		}

		@Override
		public ImmutableList<ColumnSourceExpression> getColumns() {
			return columns;
		}
	}

}
