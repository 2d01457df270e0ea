/*
 * Produces a row set that yields exactly one row with no columns and no source aliases. That row
 * set is combined with the external row through RowSetWithExternal. Any attempt to read a value
 * from the single row throws.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.SourceException;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com.e1c.annotations.Nullable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.Serializable;

public class DualSourceEngine implements ISourceEngine {

	private static final ImmutableSet<SourceIdentifier> POSSIBLE_ALIASES = ImmutableSet.of();

	private static final ImmutableList<ColumnSourceExpression> COLUMNS = ImmutableList.of();

	@Override
	public IRowSet getRowSet(@Nullable IRow externalRow) {
		// A new DualRowSet is built on each call, so every row set yields its one row
		// independently of the others.
		return RowSetWithExternal.create(new DualRowSet(), externalRow);
	}

	private static final class DualRowSet implements IRowSet {

		/**
		 * The first call to next returns true and sets this flag, and every later call returns
		 * false.
		 */
		private boolean accessed = false;

		@Override
		public boolean next() {
			if (accessed) {
				return false;
			}
			accessed = true;
			return true;
		}

		@Override
		public IRow getRow() {
			return DualRow.dualRow();
		}

		@Override
		public IRow getDetachedRow() {
			return DualRow.dualRow();
		}

		@Override
		public void close() {
		}

		@Override
		public ImmutableSet<SourceIdentifier> getPossibleSourceAliases() {
			return POSSIBLE_ALIASES;
		}

		@Override
		public ImmutableList<ColumnSourceExpression> getColumns() {
			return COLUMNS;
		}

	}

	/**
	 * A single shared row with no columns. Both getObject overloads throw SourceException because
	 * the row has nothing to read.
	 */
	private static final class DualRow implements IRow, Serializable {

		@SuppressWarnings("serialize")
		private static final DualRow INSTANCE = new DualRow();

		private static DualRow dualRow() {
			return INSTANCE;
		}

		@Override
		public Object getObject(SourceIdentifier sourceAlias, SourceIdentifier columnName) {
			throw new SourceException("getObject from dual row");
		}

		@Override
		public Object getObject(int columnIndex) {
			throw new SourceException("getObject from dual row");
		}

		@Override
		public ImmutableSet<SourceIdentifier> getPossibleSourceAliases() {
			return POSSIBLE_ALIASES;
		}

		@Override
		public ImmutableList<ColumnSourceExpression> getColumns() {
			return COLUMNS;
		}
	}

}
