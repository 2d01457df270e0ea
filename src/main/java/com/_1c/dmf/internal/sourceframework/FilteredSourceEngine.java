/*
 * Wraps another engine and passes on only the rows for which the boolean filter function returns
 * true. Each call to next advances the underlying row set until a row passes or the input runs
 * out. Columns, aliases and closing are delegated unchanged.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com._1c.dmf.sourceframework.BooleanSourceExpressionFunction;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

public final class FilteredSourceEngine extends TransformingSourceEngineBase {

	private final BooleanSourceExpressionFunction filter;

	public FilteredSourceEngine(ISourceEngine baseSourceEngine, BooleanSourceExpressionFunction filter) {
		super(baseSourceEngine);
		Preconditions.checkNotNull(filter, "filter must not be null");
		this.filter = filter;
	}

	@Override
	public IRowSet getRowSet(@Nullable IRow externalRow) {
		return new FilteredRowSet(baseSourceEngine.getRowSet(externalRow));
	}

	/**
	 * The class is non-static so that it reads the filter of the engine that created it.
	 */
	private class FilteredRowSet implements IRowSet {

		private final IRowSet rowSet;
		/**
		 * Stays null until the underlying row set has produced a row, so the row accessors fail
		 * their precondition check before the first row.
		 */
		private IRow currentRow;

		private FilteredRowSet(IRowSet rowSet) {
			Preconditions.checkNotNull(rowSet, "rowSet must not be null");
			this.rowSet = rowSet;
		}

		@Override
		public IRow getRow() {
			SourceFrameworkPreconditions.checkCurrentRow(currentRow);
			return currentRow;
		}

		@Override
		public IRow getDetachedRow() {
			SourceFrameworkPreconditions.checkCurrentRow(currentRow);
			// The underlying row set is still positioned on the accepted row, so its detached row
			// matches currentRow.
			return rowSet.getDetachedRow();
		}

		@Override
		public boolean next() {
			boolean result;
			// Rows failing the filter are skipped. For example, if the first two input rows fail
			// and the third passes, one call consumes all three and returns true.
			do {
				result = rowSet.next();
				if (result) {
					currentRow = rowSet.getRow();
				}
			} while (result && (!filter.test(currentRow)));
			return result;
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
