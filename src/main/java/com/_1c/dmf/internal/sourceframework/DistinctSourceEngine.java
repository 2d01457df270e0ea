/*
 * Wraps another engine and drops any row whose column values repeat an earlier row of the same row
 * set. Each row's values are collected in column order and passed through a collator-aware
 * wrapper. The first row with a given value list is passed on and later repeats are skipped. Each
 * row set keeps its own record of the value lists already seen.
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
import com.google.common.collect.Sets;

import java.text.Collator;
import java.util.List;
import java.util.Set;

import java8.util.stream.Collectors;
import java8.util.stream.IntStreams;

/**
 * ISourceEngine which performs schema columns distinction;
 */
public final class DistinctSourceEngine extends TransformingSourceEngineBase {

	private final Collator collator;

	public DistinctSourceEngine(ISourceEngine baseSourceEngine, Collator collator) {
		super(baseSourceEngine);
		Preconditions.checkNotNull(collator, "collator must not be null");
		this.collator = collator;
	}

	@Override
	public IRowSet getRowSet(@Nullable IRow externalRow) {
		return new DistinctRowSet(collator, baseSourceEngine.getRowSet(externalRow));
	}

	public static class DistinctRowSet implements IRowSet {

		private final Collator collator;
		private final IRowSet rowSet;
		/**
		 * Grows by one entry for each distinct row returned and is never cleared while the row set
		 * is open.
		 */
		private final Set<List<Object>> values;
		private final ImmutableList<ColumnSourceExpression> columns;

		public DistinctRowSet(Collator collator, IRowSet rowSet) {

			Preconditions.checkNotNull(collator, "collator must not be null");
			Preconditions.checkNotNull(rowSet, "rowSet must not be null");
			this.collator = collator;
			this.rowSet = rowSet;
			values = Sets.newHashSet();
			columns = rowSet.getColumns();
		}

		@Override
		public boolean next() {
			while (rowSet.next()) {
				IRow row = rowSet.getRow();
				// Each value is passed through JoinedRightRowsSupplierHash.wrapObject with the
				// collator, so row equality is decided on these wrapped values in the set rather
				// than on the raw objects.
				List<Object> rowValues = IntStreams.range(0, columns.size())
						.mapToObj(row::getObject)
						.map(s -> JoinedRightRowsSupplierHash.wrapObject(collator, s))
						.collect(Collectors.toList());
				// Set.add returns false for a repeat, so the loop moves on. With rows (1, a), (1,
				// a), (2, b), next returns true twice and then false.
				if (values.add(rowValues)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public IRow getRow() {
			// The underlying row set stays on the row that was just accepted, so its current row
			// is the one this set returns.
			return rowSet.getRow();
		}

		@Override
		public IRow getDetachedRow() {
			return rowSet.getDetachedRow();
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
			return columns;
		}
	}

}
