package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.source.IEntityWithColumns;
import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.JoinedSources;
import com._1c.dmf.source.JoinedSources.JoinType;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com._1c.dmf.sourceframework.BooleanSourceExpressionFunction;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.io.Serializable;
import java.util.Iterator;

/**
 * Joined row set - result of joining two row sets. In most cases, joining is performed in that way:
 * <ol>
 * <li>Execute left rows set</li>
 * <li>For each left row create filter and execute right rows set, using this filter</li>
 * <li>For each pair of rows produce a joined row</li>
 * </ol>
 */
public class JoinedRowSet extends AbstractEntityWithColumns implements IRowSet
{
	/**
	 * Join type: LEFT or INNER
	 */
	private final JoinType type;

	/**
	 * Join condition: {@code left.id == right.leftRef}, etc.
	 */
	private final BooleanSourceExpressionFunction condition;

	/**
	 * Left row set to join
	 */
	private final IRowSet left;

	/**
	 * Right data source to join
	 */
	private final RightRowsSupplier rightRowsSupplier;

	/**
	 * Flag to swap columns of joined rows
	 */
	private final boolean flip;

	/**
	 * Current row set for the left row
	 */
	private IRowSet rightRows;

	/**
	 * Flag: current right row set has some joined row
	 */
	private boolean hasRowForCurrentRight;

	/**
	 * Result of the join
	 */
	private JoinedRow joinedRow;

	/**
	 * Creates joined row set.
	 */
	JoinedRowSet(JoinedSources.JoinType type, IRowSet left, BooleanSourceExpressionFunction condition,
			RightRowsSupplier rightRowsSupplier, boolean flip)
	{
		Preconditions.checkNotNull(type, "type must not be null");
		Preconditions.checkArgument(type.equals(JoinType.LEFT) || type.equals(JoinType.INNER),
				"type must be either LEFT or INNER");
		Preconditions.checkNotNull(left, "left must not be null");
		Preconditions.checkNotNull(condition, "condition must not be null");
		Preconditions.checkNotNull(rightRowsSupplier, "rightRowsSupplier must not be null");

		this.type = type;
		this.condition = condition;
		this.left = left;
		this.rightRowsSupplier = rightRowsSupplier;
		this.flip = flip;
	}

	@Override
	public boolean next()
	{
		// Cleared first so that a false return leaves getRow() failing its current-row check
		// instead of exposing the previous row.
		joinedRow = null;
		// continue until not found joined row and there are unprocessed left or right rows
		while (joinedRow == null && (rightRows != null || left.next()))
		{
			// A null rightRows means the previous left row is finished; a fresh right set is
			// requested only after left.next() has moved to a new left row.
			if (rightRows == null)
			{
				rightRows = rightRowsSupplier.get(left.getRow());
				// Reset per left row so the LEFT-join fallback row is emitted at most once, and
				// only when no pair matched.
				hasRowForCurrentRight = false;
			}
			// continue until not found joined row and there are unprocessed right rows
			while (joinedRow == null && rightRows.next())
			{
				// join left and right row, keep order of the parts
				joinedRow = flip ? new JoinedRow(rightRows.getRow(), left.getRow())
						: new JoinedRow(left.getRow(), rightRows.getRow());
				// The condition sees the pair in output order, so with flip set the right row's
				// columns come first.
				if (!condition.test(joinedRow))
				{
					// if condition is false then continue search for joined row
					joinedRow = null;
				}
				else
				{
					// if condition is true then keep joined row
					// update flag - current rows has some joined rows
					hasRowForCurrentRight = true;
				}
			}

			// Reached only when the inner loop ran out of right rows, so the right set can be
			// closed and dropped.
			if (joinedRow == null)
			{
				// all rights rows were processed
				rightRows.close();
				rightRows = null;
				// An INNER join simply moves on to the next left row here; a LEFT join with no
				// matches yields one row whose missing part is null.
				if (!hasRowForCurrentRight && type.equals(JoinType.LEFT))
				{
					// no joined row for left row: create joined row with empty part for right part
					joinedRow = flip ? new JoinedRow(null, left.getRow()) : new JoinedRow(left.getRow(), null);
				}
			}
		}
		// False only once the left set is exhausted and no pending right set remains.
		return joinedRow != null;
	}

	@Override
	public IRow getRow()
	{
		SourceFrameworkPreconditions.checkCurrentRow(joinedRow);
		return joinedRow;
	}

	@Override
	public IRow getDetachedRow()
	{
		SourceFrameworkPreconditions.checkCurrentRow(joinedRow);
		// When flip is set the joined row's left part came from the right side, so its column
		// count comes from the supplier rather than the left set.
		return flip ?
			new DetachedJoinedRow(joinedRow.left, left.getDetachedRow(),
				rightRowsSupplier.getColumns().size()) :
			new DetachedJoinedRow(left.getDetachedRow(), joinedRow.right,
				left.getColumns().size());
	}

	@Override
	public void close()
	{
		// Nested finally blocks make sure the right set and the supplier are still closed when
		// closing an earlier resource throws.
		try
		{
			// close left
			left.close();
		}
		finally
		{
			try
			{
				// close right
				if (rightRows != null)
				{
					rightRows.close();
				}
			}
			finally
			{
				rightRowsSupplier.close();
			}
		}
	}

	@Override
	protected ImmutableList<ColumnSourceExpression> computeColumns()
	{
		// Columns follow the parts of the joined rows: with flip the supplier's columns come first.
		return flip ? ImmutableList.copyOf(Iterables.concat(rightRowsSupplier.getColumns(), left.getColumns()))
				: ImmutableList.copyOf(Iterables.concat(left.getColumns(), rightRowsSupplier.getColumns()));
	}

	/**
	 * Joined row
	 */
	private abstract static class BaseJoinedRow implements IRow, IJoinedRow, Serializable
	{
		/**
		 * Row from left row set
		 */
		protected final IRow left;

		/**
		 * Row from right row set
		 */
		protected final IRow right;

		/**
		 * Creates joined row. Both parts can be {@code null}, so non-existing LEFT/RIGHT join part can be represented.
		 *
		 * @param left left row, can be {@code null}
		 * @param right right row, can be {@code null}
		 */
		BaseJoinedRow(@Nullable IRow left, @Nullable IRow right)
		{
			this.left = left;
			this.right = right;
		}

		@Override
		public Object getObject(SourceIdentifier sourceAlias, SourceIdentifier columnName)
		{
			// Aliases decide which part answers; a null part or an unknown alias yields null
			// rather than an error.
			if (left != null && leftAliases().contains(sourceAlias))
			{
				return left.getObject(sourceAlias, columnName);
			}
			if (right != null && rightAliases().contains(sourceAlias))
			{
				return right.getObject(sourceAlias, columnName);
			}
			return null;
		}

		@Override
		public Object getObject(int columnIndex)
		{
			// Indices below the left column count address the left part; the rest are shifted
			// down, e.g. with 3 left columns index 4 reads right column 1.
			if (columnIndex < getLeftColumnsSize())
			{
				return left == null ? null : left.getObject(columnIndex);
			}
			else
			{
				return right == null ? null : right.getObject(columnIndex - getLeftColumnsSize());
			}
		}

		protected abstract ImmutableSet<SourceIdentifier> leftAliases();

		protected abstract int getLeftColumnsSize();

		protected abstract ImmutableSet<SourceIdentifier> rightAliases();

		@Override
		public boolean leftPartExists()
		{
			return left != null;
		}

		@Override
		public boolean rightPartExists()
		{
			return right != null;
		}
	}

	/**
	 * Interface with methods for existence of left and right parts of {@link JoinedRow}.
	 */
	interface IJoinedRow
	{
		/**
		 * Checks, whether the left part of the row exists.
		 *
		 * @return {@code true} if left part exists, {@code false} otherwise.
		 */
		boolean leftPartExists();

		/**
		 * Checks, whether the right part of the row exists
		 *
		 * @return {@code true} if right part exists, {@code false} otherwise.
		 */
		boolean rightPartExists();
	}

	/**
	 * Regular joined row - with some methods referencing back to JoinedRowSet
	 */
	private final class JoinedRow extends BaseJoinedRow
	{
		/**
		 * Creates joined row
		 *
		 * @see BaseJoinedRow
		 */
		JoinedRow(IRow left, IRow right)
		{
			super(left, right);
		}

		@Override
		protected ImmutableSet<SourceIdentifier> leftAliases()
		{
			// With flip the first part of the row holds the right-side row, so aliases and sizes
			// are taken from the supplier.
			return flip ? rightRowsSupplier.getPossibleSourceAliases()
					: JoinedRowSet.this.left.getPossibleSourceAliases();
		}

		@Override
		protected int getLeftColumnsSize()
		{
			return flip ? rightRowsSupplier.getColumns().size() : left.getColumns().size();
		}

		@Override
		protected ImmutableSet<SourceIdentifier> rightAliases()
		{
			return flip ? JoinedRowSet.this.left.getPossibleSourceAliases()
					: rightRowsSupplier.getPossibleSourceAliases();
		}

		@Override
		public ImmutableSet<SourceIdentifier> getPossibleSourceAliases()
		{
			return JoinedRowSet.this.getPossibleSourceAliases();
		}

		@Override
		public ImmutableList<ColumnSourceExpression> getColumns()
		{
			return JoinedRowSet.this.getColumns();
		}
	}

	/**
	 * Immutable and serializable joined row
	 */
	private static final class DetachedJoinedRow extends BaseJoinedRow implements Serializable
	{
		/**
		 * Number of left columns
		 */
		private final int leftColumnsSize;

		/**
		 * Possible aliases
		 */
		private transient ImmutableSet<SourceIdentifier> possibleSourceAliases = null;

		/**
		 * Columns
		 */
		private transient ImmutableList<ColumnSourceExpression> columns = null;

		/**
		 * Creates joined row
		 *
		 * @see BaseJoinedRow
		 * @param leftColumnsSize number of columns in the left part
		 */
		DetachedJoinedRow(IRow left, IRow right, int leftColumnsSize)
		{
			super(left, right);
			this.leftColumnsSize = leftColumnsSize;
		}

		@Override
		protected ImmutableSet<SourceIdentifier> leftAliases()
		{
			// Only reached after getObject has checked left for null.
			return left.getPossibleSourceAliases();
		}

		@Override
		protected int getLeftColumnsSize()
		{
			return leftColumnsSize;
		}

		@Override
		protected ImmutableSet<SourceIdentifier> rightAliases()
		{
			// Only reached after getObject has checked right for null.
			return right.getPossibleSourceAliases();
		}

		@Override
		public ImmutableSet<SourceIdentifier> getPossibleSourceAliases()
		{
			// Computed lazily and held in a transient field, so after deserialization it is
			// rebuilt from the row parts.
			if (possibleSourceAliases == null)
			{
				if (!leftPartExists())
				{
					possibleSourceAliases = right.getPossibleSourceAliases();
				}
				else if (!rightPartExists())
				{
					possibleSourceAliases = left.getPossibleSourceAliases();
				}
				else
				{
					possibleSourceAliases = ImmutableSet.
							<SourceIdentifier> builder().
							addAll(left.getPossibleSourceAliases()).
							addAll(right.getPossibleSourceAliases()).
							build();
				}
			}
			return possibleSourceAliases;
		}

		@Override
		public ImmutableList<ColumnSourceExpression> getColumns()
		{
			if (columns == null)
			{
				if (!leftPartExists())
				{
					columns = right.getColumns();
				}
				else if (!rightPartExists())
				{
					columns = left.getColumns();
				}
				else
				{
					columns = ImmutableList.copyOf(Iterables.concat(left.getColumns(), right.getColumns()));
				}
			}
			return columns;
		}
	}

	/**
	 * Row set for detached rows iterator
	 */
	static class RowSetFromIterator
			implements IRowSet
	{
		/**
		 * Iterator
		 */
		private final Iterator<IRow> iterator;

		/**
		 * Skip row on {@link #next()} call, data for current row already fetched from first row
		 */
		private boolean skipRow;

		/**
		 * Current row
		 */
		private IRow currentDetachedRow;

		/**
		 * Aliases
		 */
		private ImmutableSet<SourceIdentifier> possibleSourceAliases;

		/**
		 * Columns
		 */
		private ImmutableList<ColumnSourceExpression> columns;

		RowSetFromIterator(Iterator<IRow> iterator)
		{
			Preconditions.checkNotNull(iterator, "iterator must not be null");

			this.iterator = iterator;
			this.skipRow = false;
			this.currentDetachedRow = null;
			this.possibleSourceAliases = null;
			this.columns = null;
		}

		@Override
		public boolean next()
		{
			// Set when getAliasesAndColumns already consumed the first row from the iterator; this
			// next() returns that row instead of advancing.
			if (skipRow)
			{
				skipRow = false;
				return true;
			}
			if (iterator.hasNext())
			{
				currentDetachedRow = iterator.next();
				return true;
			}
			return false;
		}

		@Override
		public IRow getRow()
		{
			// Current row implementation is the same as the detached one
			return currentDetachedRow;
		}

		@Override
		public IRow getDetachedRow()
		{
			return currentDetachedRow;
		}

		@Override
		public void close()
		{
			// do nothing
		}

		@Override
		public ImmutableSet<SourceIdentifier> getPossibleSourceAliases()
		{
			getAliasesAndColumns();
			return possibleSourceAliases;
		}

		@Override
		public ImmutableList<ColumnSourceExpression> getColumns()
		{
			getAliasesAndColumns();
			return columns;
		}

		/**
		 * Peeks at the first row to learn aliases and columns; an empty iterator gives empty sets
		 * and leaves next() returning false.
		 */
		private void getAliasesAndColumns()
		{
			if (possibleSourceAliases == null)
			{
				if (currentDetachedRow == null)
				{
					// retrieve first row to get aliases and columns
					if (!iterator.hasNext())
					{
						possibleSourceAliases = ImmutableSet.of();
						columns = ImmutableList.of();
						return;
					}
					skipRow = true;
					currentDetachedRow = iterator.next();
				}
				possibleSourceAliases = currentDetachedRow.getPossibleSourceAliases();
				columns = currentDetachedRow.getColumns();
			}
		}

	}

	/**
	 * Supplier of right row sets for left rows.
	 */
	interface RightRowsSupplier
		extends AutoCloseable, IEntityWithColumns
	{
		/**
		 * Returns row set with rows matching specified left row
		 *
		 * @param row left row
		 * @return right row set
		 */
		IRowSet get(IRow row);

		@Override
		void close();
	}
}
