/*
 * Collects rows from portions of row ids into an ordered row set that keeps only the first
 * expectedRowsLimit rows in memory. collectPortions loads each portion's rows from the storage and
 * builds a sort key from the order columns. It fills a sorted set, sending rows that fall outside
 * the limit to a leftover id list, and stops reading portions once the set is full at a portion
 * boundary. The returned row set first yields the kept rows in order. When they run out, it hands
 * the leftover ids plus the unread portions to SimpleOrderedRowsPortionsCollector and delegates to
 * the row set it produces.
 */
package com._1c.dmf.internal.sourceframework;

import static com._1c.dmf.internal.sourceframework.SourceFrameworkPreconditions.checkCurrentRow;
import static com.google.common.base.Preconditions.checkNotNull;

import com._1c.dmf.common.collect.MixedStorage;
import com._1c.dmf.internal.sourceframework.OrderedSourceEngine.OrderBy;
import com._1c.dmf.internal.sourceframework.OrderedSourceEngine.OrderComparator;
import com._1c.dmf.internal.sourceframework.OrderedSourceEngine.RowOnDisk;
import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.OrderedSource.Order;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.Collator;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LimitedOrderedRowsPortionsCollector implements IOrderedRowsPortionCollector {
	private static final Logger LOGGER = LoggerFactory.getLogger(LimitedOrderedRowsPortionsCollector.class);

	private final List<OrderBy> order;
	/**
	 * Built from the same order list that supplies the key columns, so the i-th Order applies to
	 * the i-th value of each RowOnDisk key.
	 */
	private final OrderComparator comparator;
	/**
	 * Validated as positive; it is the largest size orderedRows may reach.
	 */
	private final int expectedRowsLimit;

	public LimitedOrderedRowsPortionsCollector(Collator collator, List<OrderBy> order, int expectedRowsLimit) {
		Preconditions.checkNotNull(collator, "collator must not be null");
		Preconditions.checkNotNull(order, "order must not be null");
		Preconditions.checkArgument(expectedRowsLimit > 0, "expectedRowsLimit has to be a positive number");

		this.order = order;
		this.comparator = new OrderComparator(collator, StreamSupport.stream(order).map(OrderBy::getOrder).toArray(Order[]::new));
		this.expectedRowsLimit = expectedRowsLimit;
	}

	@Override
	public IRowSet collectPortions(
			ImmutableSet<SourceIdentifier> possibleSourceAliases,
			ImmutableList<ColumnSourceExpression> columns,
			MixedStorage<IRow> rowStorage,
			IRowSet rowSetToClose,
			Iterator<List<Long>> portions) {

		// orderedRows holds the best rows seen so far, sorted by RowOnDisk's natural ordering, so
		// its last element is the one to evict first. leftRowIds collects the ids that were pushed
		// out or never admitted.
		TreeSet<RowOnDisk> orderedRows = Sets.newTreeSet();
		List<Long> leftRowIds = Lists.newArrayList();

		// The transform is lazy: a portion is read from storage and turned into sort keys only
		// when the loop asks for it. Portions left after the break stay unread in portions and
		// reach the fallback pass.
		Iterator<List<RowOnDisk>> rowOnDiskIterator = Iterators.transform(portions, portion -> StreamSupport.stream(portion)
				.map(element -> {
					final Long id = element;
					IRow row = rowStorage.getById(id);

					return new RowOnDisk(comparator, StreamSupport.stream(order)
							.map(OrderBy::getColumn)
							.map(column -> column.apply(row))
							.collect(Collectors.toList()), id);
				})
				.collect(Collectors.toList()));

		// Keep only the first expectedRowsLimit rows in order; the rest are remembered for a fallback pass
		while (rowOnDiskIterator.hasNext()) {
			List<RowOnDisk> rowsOfPortion = rowOnDiskIterator.next();
			for (RowOnDisk rowOnDisk : rowsOfPortion) {
				// Example with limit 2 and a portion with keys 5, 3, 4: 5 and 3 are added, giving
				// {3, 5}. For 4 the set is full and its last row, 5, sorts after 4, so 5's id goes
				// to leftRowIds and the set becomes {3, 4}.
				if (orderedRows.size() == expectedRowsLimit) {
					RowOnDisk lastRow = orderedRows.descendingIterator().next();

					// Only a row that sorts strictly before the current last row replaces it. A
					// row equal to or after it goes straight to the leftovers.
					if (lastRow.compareTo(rowOnDisk) > 0) {
						leftRowIds.add(lastRow.getId());
						orderedRows.remove(lastRow);
						orderedRows.add(rowOnDisk);
					} else {
						leftRowIds.add(rowOnDisk.getId());
					}

				} else {
					orderedRows.add(rowOnDisk);
				}
			}

			// Checked only after a whole portion is processed, so a portion is never split between
			// the in-memory pass and the unread remainder.
			if (orderedRows.size() == expectedRowsLimit) {
				break;
			}
		}

		return new OrderedRowSetWithExpectedRows(
				possibleSourceAliases,
				columns,
				rowSetToClose,
				rowStorage,
				orderedRows.iterator(),
				leftRowIds,
				portions);
	}

	/**
	 * Serves the kept rows from the TreeSet iterator and, once that is exhausted, switches
	 * permanently to a row set built from everything that was not kept.
	 */
	private final class OrderedRowSetWithExpectedRows implements IRowSet {

		private final ImmutableSet<SourceIdentifier> possibleSourceAliases;
		private final ImmutableList<ColumnSourceExpression> columns;
		private final IRowSet rowSetToClose;

		private final MixedStorage<IRow> rows;
		private final Iterator<RowOnDisk> iterator;
		private final List<Long> leftRowIds;
		private final Iterator<List<Long>> leftPortions;
		/**
		 * Fetched from storage by id on each next(). getRow and getDetachedRow both return this
		 * same object.
		 */
		private IRow currentDetachedRow;

		/**
		 * Null until the kept rows run out; after that every call is delegated to it.
		 */
		private IRowSet otherRowSet;

		OrderedRowSetWithExpectedRows(
				ImmutableSet<SourceIdentifier> possibleSourceAliases,
				ImmutableList<ColumnSourceExpression> columns,
				IRowSet rowSetToClose,
				MixedStorage<IRow> rows,
				Iterator<RowOnDisk> iterator,
				List<Long> leftRowIds,
				Iterator<List<Long>> leftPortions) {

			checkNotNull(possibleSourceAliases, "possibleSourceAliases must not be null");
			checkNotNull(columns, "columns must not be null");
			checkNotNull(rowSetToClose, "rowSetToClose must not be null");
			checkNotNull(rows, "rows must not be null");
			checkNotNull(iterator, "iterator must not be null");
			checkNotNull(leftRowIds, "leftRowIds must not be null");
			checkNotNull(leftPortions, "leftPortions must not be null");

			this.possibleSourceAliases = possibleSourceAliases;
			this.columns = columns;
			this.rowSetToClose = rowSetToClose;

			this.rows = rows;
			this.iterator = iterator;
			this.leftRowIds = leftRowIds;
			this.leftPortions = leftPortions;

			otherRowSet = null;
		}


		@Override
		public boolean next() {
			if (otherRowSet != null) {
				return otherRowSet.next();
			}

			if (iterator.hasNext()) {
				this.currentDetachedRow = rows.getById(iterator.next().getId());
				return true;
			} else {
				// Reaching the end of the kept rows always switches to the fallback, so this
				// warning is logged even when leftRowIds is empty and no portions remain. The
				// fallback's next() then reports whether any rows are left.
				LOGGER.warn("Exceeded limit of " + expectedRowsLimit + " during iteration");

				// The leftover ids form the first portion, followed by the portions that were
				// never read, so no row id from the input is skipped.
				Iterator<List<Long>> leftDataIterator = Iterators.concat(Collections.singletonList(leftRowIds).iterator(), leftPortions);
				this.otherRowSet = new SimpleOrderedRowsPortionsCollector(order, comparator)
						.collectPortions(possibleSourceAliases, columns, rows, rowSetToClose, leftDataIterator);
				return otherRowSet.next();
			}
		}

		@Override
		public IRow getRow() {
			if (otherRowSet != null) {
				return otherRowSet.getRow();
			}

			// Throws if next() has not yet returned true, because currentDetachedRow is still
			// null.
			checkCurrentRow(currentDetachedRow);
			return currentDetachedRow;
		}

		@Override
		public IRow getDetachedRow() {
			if (otherRowSet != null) {
				return otherRowSet.getDetachedRow();
			}

			checkCurrentRow(currentDetachedRow);
			return currentDetachedRow;
		}

		@Override
		public void close() {
			if (otherRowSet != null) {
				otherRowSet.close();
			} else {
				// The finally block ensures rowSetToClose is closed even if closing the storage
				// throws.
				try {
					rows.close();
				} finally {
					rowSetToClose.close();
				}
			}
		}

		@Override
		public ImmutableSet<SourceIdentifier> getPossibleSourceAliases() {
			return possibleSourceAliases;
		}

		@Override
		public ImmutableList<ColumnSourceExpression> getColumns() {
			return columns;
		}
	}
}
