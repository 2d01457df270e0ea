/*
 * Builds grouped output from a nested engine: rows are split by the values of the group-by
 * expressions, and every aggregator runs over each group to produce one output row. One of two
 * group suppliers feeds GroupByRowSet. The hash supplier reads all input up front into a multimap,
 * which moves to a DiskHashTable once it grows large. The ordered supplier streams groups from one
 * shared input cursor and treats only adjacent equal keys as one group, so each group's rows must
 * be drained before the next group is asked for, as GroupByRowSet.next does. Keys compare through
 * GroupColumnValues, and output positions come from columnsMap, with group-by columns first and
 * then aggregates.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.common.collect.DiskHashTable;
import com._1c.dmf.internal.sourceframework.expression.ISourceExpressionFunction;
import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.OrderedColumns;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com._1c.dmf.sourceframework.SourceAggregator;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.text.Collator;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import java8.lang.Iterables;
import java8.util.function.Functions;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

/**
 * Groups rows of the nested engine by the group-by expressions and emits one row per group:
 * group-by values first, then aggregator results. Empty input without group-by expressions still
 * yields one group with freshly initialised aggregators; with them it yields no groups.
 */
public class GroupBySourceEngine implements ISourceEngine
{

	/**
	 * Grouping key: equality and hash use the collator-wrapped values, while the raw values are
	 * kept for the output row.
	 */
	private static class GroupColumnValues
	{
		private final Collator collator;
		private final List<Object> columnValues;
		/**
		 * Computed once on first equals or hashCode and cached, so columnValues must not change
		 * after the key is used in a map or set.
		 */
		private transient List<Object> comparableColumnValues = null;

		private GroupColumnValues(Collator collator, List<Object> columnValues)
		{
			Preconditions.checkNotNull(collator, "collator must not be null");
			Preconditions.checkNotNull(columnValues, "columnValues must not be null");

			this.collator = collator;
			this.columnValues = columnValues;
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o)
			{
				return true;
			}
			if (o == null || getClass() != o.getClass())
			{
				return false;
			}
			GroupColumnValues that = (GroupColumnValues) o;
			// Compares the wrapped lists, so two keys match exactly when every position's wrapped
			// value matches.
			return getComparableColumnValues().equals(that.getComparableColumnValues());
		}

		/**
		 * Get hashcode value.
		 */
		@Override
		public int hashCode()
		{
			return getComparableColumnValues().hashCode();
		}

		private List<Object> getComparableColumnValues()
		{
			if (this.comparableColumnValues == null)
			{
				// Wraps each raw value in order through JoinedRightRowsSupplierHash.wrapObject
				// with the collator; the list keeps the length and order of the group-by
				// expressions.
				this.comparableColumnValues = StreamSupport.stream(this.columnValues)
					.map(s -> JoinedRightRowsSupplierHash.wrapObject(this.collator, s))
					.collect(Collectors.toList());
			}
			return this.comparableColumnValues;
		}
	}

	private static class Group
	{
		private final GroupColumnValues groupColumnValues;
		private final IRowSet rowSet;

		private Group(GroupColumnValues groupColumnValues, IRowSet rowSet)
		{
			Preconditions.checkNotNull(groupColumnValues, "groupColumnValues must not be null");
			Preconditions.checkNotNull(rowSet, "rowSet must not be null");

			this.groupColumnValues = groupColumnValues;
			this.rowSet = rowSet;
		}

		/**
		 * Returns the values of the group-by columns of this group.
		 */
		public List<Object> getGroupByColumns()
		{
			// Raw values, not the wrapped ones, so the output row carries the original group-by
			// values.
			return this.groupColumnValues.columnValues;
		}

		public IRowSet getRowSet()
		{
			return this.rowSet;
		}
	}

	/**
	 * Each successful next consumes exactly one group from the supplier and turns it into one
	 * detached output row.
	 */
	private class GroupByRowSet extends AbstractEntityWithColumns implements IRowSet
	{
		private final IGroupSupplier groupSupplier;
		private IRow row;

		private GroupByRowSet(IGroupSupplier groupSupplier)
		{
			Preconditions.checkNotNull(groupSupplier, "groupSupplier must not be null");

			this.groupSupplier = groupSupplier;
		}

		@Override
		public boolean next()
		{
			Group group = this.groupSupplier.getNextGroup();
			if (group == null)
			{
				return false;
			}

			// The aggregators belong to the engine's columns, so they are re-initialised here
			// before each group to keep one group's totals out of the next.
			Iterables.forEach(GroupBySourceEngine.this.columns.getColumnExpressions(), SourceAggregator::init);

			// Draining this row set is what advances the ordered supplier's shared cursor to the
			// next key, so the following group is ready only after this loop ends.
			try (IRowSet rowSet = group.getRowSet())
			{
				while (rowSet.next())
				{
					IRow row = rowSet.getRow();
					Iterables.forEach(GroupBySourceEngine.this.columns.getColumnExpressions(),
						aggregator -> aggregator.apply(row));
				}
			}

			int i = 0;
			// Example: 2 group-by columns and 3 aggregates give 5 slots, keys at indexes 0-1 and
			// aggregate values at 2-4, matching columnsMap.
			Object[] data = new Object[GroupBySourceEngine.this.groupByColumns.size()
				+ GroupBySourceEngine.this.columns.size()];
			for (Object groupByColumnValue : group.getGroupByColumns())
			{
				data[i++] = groupByColumnValue;
			}
			for (SourceAggregator columnAggregator : GroupBySourceEngine.this.columns.getColumnExpressions())
			{
				data[i++] = columnAggregator.getValue();
			}
			// A new row object is built for every group, so getRow and getDetachedRow can return
			// the same instance.
			this.row = new DetachedSourceRow(GroupBySourceEngine.this.alias, GroupBySourceEngine.this.columnsMap, data);
			return true;
		}

		@Override
		public IRow getRow()
		{
			return this.row;
		}

		@Override
		public IRow getDetachedRow()
		{
			return this.row;
		}

		@Override
		public void close()
		{
			// Releases the input through the supplier, which closes it only if it is still open.
			this.groupSupplier.close();
		}

		@Override
		protected ImmutableList<ColumnSourceExpression> computeColumns()
		{
			return computeColumns(GroupBySourceEngine.this.columnsMap, GroupBySourceEngine.this.alias, Functions.identity());
		}
	}

	private final Collator collator;
	private final SourceIdentifier alias;
	private final ISourceEngine sourceEngine;
	private final OrderedColumns<SourceAggregator> columns;
	private final OrderedColumns<ISourceExpressionFunction> groupByColumns;
	private final boolean isOrdered;

	/**
	 * Maps each output column name to its index in the row data array.
	 */
	private final ImmutableMap<SourceIdentifier, Integer> columnsMap;

	public GroupBySourceEngine(
		Collator collator,
		SourceIdentifier alias,
		ISourceEngine sourceEngine,
		OrderedColumns<SourceAggregator> columns,
		OrderedColumns<ISourceExpressionFunction> groupByColumns,
		boolean isOrdered)
	{
		Preconditions.checkNotNull(collator, "collator must not be null");
		Preconditions.checkNotNull(alias, "alias must not be null");
		Preconditions.checkNotNull(sourceEngine, "sourceEngine must not be null");
		Preconditions.checkNotNull(columns, "columns must not be null");
		Preconditions.checkNotNull(groupByColumns, "groupByColumns must not be null");

		this.collator = collator;
		this.alias = alias;
		this.sourceEngine = sourceEngine;
		this.columns = columns;
		this.groupByColumns = groupByColumns;
		this.isOrdered = isOrdered;
		// Must run after groupByColumns and columns are assigned, since it reads both.
		this.columnsMap = buildColumnsMap();
	}

	private ImmutableMap<SourceIdentifier, Integer> buildColumnsMap()
	{
		int i = 0;
		// ImmutableMap.Builder.build throws on duplicate keys, so a name used both as a group-by
		// column and as an aggregate column fails at construction.
		ImmutableMap.Builder<SourceIdentifier, Integer> columnsMapBuilder = ImmutableMap
			.builderWithExpectedSize(this.groupByColumns.size() + this.columns.size());
		for (SourceIdentifier columnName : this.groupByColumns.getColumnNames())
		{
			columnsMapBuilder.put(columnName, i++);
		}
		for (SourceIdentifier columnName : this.columns.getColumnNames())
		{
			columnsMapBuilder.put(columnName, i++);
		}
		return columnsMapBuilder.build();
	}

	@SuppressWarnings("resource")
	@Override
	public IRowSet getRowSet(@Nullable IRow externalRow)
	{
		IGroupSupplier groupSupplier;
		if (this.isOrdered)
		{
			// Only adjacent rows with equal keys form one group here; equal keys that recur later
			// in the input start a separate group.
			groupSupplier = new OrderedGroupSupplier(this.sourceEngine.getRowSet(externalRow));
		}
		else
		{
			groupSupplier = new HashGroupSupplier(this.sourceEngine.getRowSet(externalRow));
		}
		return RowSetWithExternal.create(new GroupByRowSet(groupSupplier), externalRow);
	}

	/**
	 * Evaluates each group-by function on the row, in declared order, to form its key.
	 */
	private GroupColumnValues getColumnValues(IRow row)
	{
		return new GroupColumnValues(this.collator, StreamSupport.stream(this.groupByColumns.getColumnExpressions())
			.map(function -> function.apply(row))
			.collect(Collectors.toList()));
	}

	/**
	 * Group with no keys and no rows, returned once when the input is empty and nothing is grouped
	 * by, so aggregates still produce one row.
	 */
	private Group emptyGroup()
	{
		// Null-filled key of the group-by length; with zero group-by columns, which is the only
		// case this is used for, the list is empty.
		return new Group(
			new GroupColumnValues(this.collator, Collections.nCopies(this.groupByColumns.size(), null)),
			new JoinedRowSet.RowSetFromIterator(Collections.emptyListIterator()));
	}

	/**
	 * getNextGroup returns null once no groups remain; close releases any input still held.
	 */
	private interface IGroupSupplier extends AutoCloseable
	{

		@Nullable
		public Group getNextGroup();

		@Override
		public void close();
	}

	/**
	 * Reads the whole input on the first request, then hands out one stored group per call.
	 */
	private class HashGroupSupplier implements IGroupSupplier
	{

		private IRowSet rowSet;
		private Multimap<GroupColumnValues, IRow> rowsByColumnValues;
		private List<GroupColumnValues> rowsByColumnValuesKeys;
		private int keyIndex;
		private boolean rowsByColumnValuesBuilt;

		private HashGroupSupplier(IRowSet rowSet)
		{
			Preconditions.checkNotNull(rowSet, "rowSet must not be null");

			this.rowSet = rowSet;
		}

		@Nullable
		@Override
		public Group getNextGroup()
		{
			if (!this.rowsByColumnValuesBuilt)
			{
				buildRowsByColumnValues();
			}

			// Once all keys are used: on empty input with nothing grouped by, add a null sentinel so
			// the next call ends instead of returning another empty group.
			if (this.keyIndex == this.rowsByColumnValuesKeys.size())
			{
				// Trace for empty input with nothing grouped by: first call has keyIndex 0 and
				// size 0, so it sets keyIndex 1 and size 1 and returns the empty group; the second
				// call has keyIndex 1 equal to size 1 with keyIndex not 0, so it returns null.
				if (this.keyIndex == 0 && GroupBySourceEngine.this.groupByColumns.size() == 0)
				{
					this.keyIndex = 1;
					this.rowsByColumnValuesKeys.add(null);
					return emptyGroup();
				}
				else
				{
					return null;
				}
			}

			GroupColumnValues groupByColumnValues = this.rowsByColumnValuesKeys.get(this.keyIndex);
			Collection<IRow> rows = this.rowsByColumnValues.get(groupByColumnValues);
			// Rows of one key come back in the order they were added to the multimap.
			Group group = new Group(groupByColumnValues, new JoinedRowSet.RowSetFromIterator(rows.iterator()));
			this.keyIndex++;
			return group;
		}

		private void buildRowsByColumnValues()
		{
			// Multimap size counts every stored row across all keys; the check runs before each
			// put, so the switch happens once more than 131072 rows are held, into a table sized
			// for twice the current count.
			final int maxInMemoryMultimapSize = 128 * 1024;
			boolean multimapInMemory = true;
			this.rowsByColumnValues = ArrayListMultimap.create();
			// Distinct keys are collected separately, and groups are later returned in this
			// HashSet's iteration order rather than input order.
			Set<GroupColumnValues> keys = Sets.newHashSet();
			try (IRowSet rowSet = this.rowSet)
			{
				while (rowSet.next())
				{
					if (multimapInMemory && this.rowsByColumnValues.size() > maxInMemoryMultimapSize)
					{
						DiskHashTable<GroupColumnValues, IRow> newMultimap = DiskHashTable
							.create(new DataSerializer(),
								2 * this.rowsByColumnValues.size());
						newMultimap.putAll(this.rowsByColumnValues);
						this.rowsByColumnValues = newMultimap;
						multimapInMemory = false;
					}

					// The detached row is stored, because the stored rows are read only after the
					// cursor has moved past them.
					IRow row = rowSet.getDetachedRow();
					GroupColumnValues columnValues = getColumnValues(row);
					this.rowsByColumnValues.put(columnValues, row);
					keys.add(columnValues);
				}
			}
			// Marks the input as consumed and closed, so close does not close it a second time.
			this.rowSet = null;
			this.rowsByColumnValuesKeys = Lists.newArrayList(keys);
			this.keyIndex = 0;

			this.rowsByColumnValuesBuilt = true;
		}

		@Override
		public void close()
		{
			// rowSet is already closed and null once rowsByColumnValues has been built
			if (this.rowSet != null)
			{
				this.rowSet.close();
			}
		}
	}

	/**
	 * Streams groups straight from the input cursor without buffering rows.
	 */
	private class OrderedGroupSupplier implements IGroupSupplier
	{

		private IRowSet rowSet;
		/**
		 * Records whether any group has been handed out, so the empty group is given only for
		 * empty input.
		 */
		private boolean somethingReturned;
		/**
		 * Key of the row the cursor sits on for the group about to be returned; null means the
		 * next row must be read first.
		 */
		private GroupColumnValues currentValues;

		private OrderedGroupSupplier(IRowSet rowSet)
		{
			Preconditions.checkNotNull(rowSet, "rowSet must not be null");

			this.rowSet = rowSet;
			this.somethingReturned = false;
			this.currentValues = null;
		}

		@Nullable
		@Override
		public Group getNextGroup()
		{
			// A non-null key here means the previous group stopped on the first row of this new
			// key, and the cursor is already positioned there.
			if (this.currentValues == null)
			{
				// A null rowSet means GroupRowSet already hit the end of the input and closed it.
				if (this.rowSet == null || !this.rowSet.next())
				{
					if (!this.somethingReturned && GroupBySourceEngine.this.groupByColumns.size() == 0)
					{
						this.somethingReturned = true;
						return emptyGroup();
					}
					else
					{
						return null;
					}
				}
				else
				{
					IRow row = this.rowSet.getRow();
					this.currentValues = getColumnValues(row);
				}
			}
			this.somethingReturned = true;
			// The returned group reads from the same cursor as this supplier, so groups cannot be
			// read side by side.
			return new Group(this.currentValues, new GroupRowSet());
		}

		@Override
		public void close()
		{
			if (this.rowSet != null)
			{
				this.rowSet.close();
			}
		}

		private class GroupRowSet implements IRowSet
		{
			/**
			 * The first next returns true without advancing, because the cursor already sits on
			 * this group's first row.
			 */
			private boolean firstRow = true;

			@Override
			public boolean next()
			{
				if (this.firstRow)
				{
					this.firstRow = false;
					return true;
				}
				// At the end of input, the input is closed and both fields are cleared, so the
				// next getNextGroup returns null.
				if (!OrderedGroupSupplier.this.rowSet.next())
				{
					OrderedGroupSupplier.this.rowSet.close();
					OrderedGroupSupplier.this.currentValues = null;
					OrderedGroupSupplier.this.rowSet = null;
					return false;
				}
				IRow row = OrderedGroupSupplier.this.rowSet.getRow();
				GroupColumnValues newValues = getColumnValues(row);
				// Example with keys A, A, B: group A yields two rows; the third next reads B,
				// stores B as the current key and returns false, and the next group starts on that
				// B row.
				if (!OrderedGroupSupplier.this.currentValues.equals(newValues))
				{
					OrderedGroupSupplier.this.currentValues = newValues;
					return false;
				}
				return true;
			}

			@Override
			public IRow getRow()
			{
				return OrderedGroupSupplier.this.rowSet.getRow();
			}

			@Override
			public IRow getDetachedRow()
			{
				return OrderedGroupSupplier.this.rowSet.getDetachedRow();
			}

			/**
			 * The input is shared with the supplier, which closes it when the input ends or when
			 * the supplier itself is closed.
			 */
			@Override
			public void close()
			{
				// Do nothing
			}

			@Override
			public ImmutableSet<SourceIdentifier> getPossibleSourceAliases()
			{
				return OrderedGroupSupplier.this.rowSet.getPossibleSourceAliases();
			}

			@Override
			public ImmutableList<ColumnSourceExpression> getColumns()
			{
				return OrderedGroupSupplier.this.rowSet.getColumns();
			}
		}
	}
}
