/*
 * Builds a joined row set from a left and a right source engine, choosing how right rows are
 * supplied for each left row by the join algorithm. For HASH, one side may be narrowed first with
 * the equality-column values gathered from the other side. For MERGE, the engine also reports
 * which columns the result is ordered by and which CompareHelper applies to them, recursing into
 * nested joined engines on either side. The order column set is computed on first use and then
 * cached in a transient field.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.internal.sourceframework.values.CompareHelper;
import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.JoinedSources.JoinType;
import com._1c.dmf.source.SourceException;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com._1c.dmf.sourceframework.BooleanSourceExpressionFunction;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.text.Collator;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * Source engine that joins rows of two source engines.
 */
public class JoinedSourcesEngine implements ISourceEngine
{
	/**
	 * Collator used by the hash join
	 */
	private final Collator collator;

	/**
	 * Join type
	 */
	private final JoinType type;

	/**
	 * Left source engine
	 */
	private final ISourceEngine leftSourceEngine;

	/**
	 * Filtered left source engine
	 */
	private final IFilteredSourceEngine filteredLeftSourceEngine;

	/**
	 * Right source engine
	 */
	private final ISourceEngine rightSourceEngine;

	/**
	 * Filtered right source engine
	 */
	private final IFilteredSourceEngine filteredRightSourceEngine;

	/**
	 * Condition
	 */
	private final BooleanSourceExpressionFunction condition;

	/**
	 * Join algorithm
	 */
	private final JoinAlgorithm joinAlgorithm;

	/**
	 * Join arguments
	 */
	private final JoinArgs joinArgs;

	/**
	 * Flip flag
	 */
	private final boolean flip;

	/**
	 * Order columns
	 */
	private transient Set<ColumnSourceExpression> orderColumns = null;

	/**
	 * @param collator {@link #collator}
	 * @param type {@link #type}
	 * @param leftSourceEngine {@link #leftSourceEngine}
	 * @param filteredLeftSourceEngine {@link #filteredLeftSourceEngine}
	 * @param rightSourceEngine {@link #rightSourceEngine}
	 * @param filteredRightSourceEngine {@link #filteredRightSourceEngine}
	 * @param condition {@link #condition}
	 * @param joinAlgorithm {@link #joinAlgorithm}
	 * @param joinArgs {@link #joinArgs}
	 * @param flip {@link #flip}
	 */
	public JoinedSourcesEngine(Collator collator, JoinType type, ISourceEngine leftSourceEngine,
			@Nullable IFilteredSourceEngine filteredLeftSourceEngine, ISourceEngine rightSourceEngine,
			@Nullable IFilteredSourceEngine filteredRightSourceEngine, BooleanSourceExpressionFunction condition,
			JoinAlgorithm joinAlgorithm, @Nullable JoinArgs joinArgs, boolean flip)
	{
		Preconditions.checkNotNull(collator, "collator must not be null");
		Preconditions.checkNotNull(type, "type must not be null");
		Preconditions.checkArgument(type.equals(JoinType.LEFT) || type.equals(JoinType.INNER),
				"type must be either LEFT or INNER");
		Preconditions.checkNotNull(leftSourceEngine, "leftSourceEngine must not be null");
		Preconditions.checkNotNull(rightSourceEngine, "rightSourceEngine must not be null");
		Preconditions.checkNotNull(condition, "condition must not be null");
		Preconditions.checkNotNull(joinAlgorithm, "joinAlgorithm must not be null");

		// Only MERGE and HASH read joinArgs in getRowSet; the NESTED_LOOP branch builds its
		// supplier from the right row set alone.
		if (joinAlgorithm != JoinAlgorithm.NESTED_LOOP)
		{
			Preconditions.checkNotNull(joinArgs, "joinArgs must not be null");
		}

		this.collator = collator;
		this.type = type;
		this.leftSourceEngine = leftSourceEngine;
		this.filteredLeftSourceEngine = filteredLeftSourceEngine;
		this.rightSourceEngine = rightSourceEngine;
		this.filteredRightSourceEngine = filteredRightSourceEngine;
		this.condition = condition;
		this.joinAlgorithm = joinAlgorithm;
		this.joinArgs = joinArgs;
		this.flip = flip;
	}

	/**
	 * Returns compare helper to the column
	 *
	 * @param columnSourceExpression column
	 * @return compare helper
	 */
	@Nullable
	public CompareHelper getCompareHelper(ColumnSourceExpression columnSourceExpression)
	{
		// A column of this join's equality pair, on either side, gets this join's helper. Any
		// other column is looked up in nested joined engines, left side first, so a column ordered
		// on both sides takes the left engine's helper.
		if (joinArgs.getEqColumnsPair().getLeftColumn()
				.equals(columnSourceExpression)
				|| joinArgs.getEqColumnsPair().getRightColumn().equals(columnSourceExpression))
		{
			return joinArgs.getCompareHelper();
		}

		if (leftSourceEngine instanceof JoinedSourcesEngine)
		{
			if (((JoinedSourcesEngine) leftSourceEngine).getOrderColumns().contains(columnSourceExpression))
			{
				return ((JoinedSourcesEngine) leftSourceEngine).getCompareHelper(columnSourceExpression);
			}
		}
		if (rightSourceEngine instanceof JoinedSourcesEngine)
		{
			if (((JoinedSourcesEngine) rightSourceEngine).getOrderColumns().contains(columnSourceExpression))
			{
				return ((JoinedSourcesEngine) rightSourceEngine).getCompareHelper(columnSourceExpression);
			}
		}

		// Reached when the column is neither in this join's pair nor an order column of a nested
		// joined engine, for example any column below a nested engine that is not MERGE, whose
		// order set is empty.
		throw new SourceException(String.format("Can't find compare helper for %s", columnSourceExpression));
	}

	/**
	 * Returns columns the result is ordered by
	 *
	 * @return order columns
	 */
	public Set<ColumnSourceExpression> getOrderColumns()
	{
		// Lazy cache: the set is built once per instance and reused on later calls.
		if (orderColumns == null)
		{
			orderColumns = computeOrderColumns();
		}
		return orderColumns;
	}

	/**
	 * Computes order columns
	 *
	 * @return order columns
	 */
	private Set<ColumnSourceExpression> computeOrderColumns()
	{
		// Only MERGE results count as ordered. Non-MERGE engines report an empty set, so they add
		// nothing to an enclosing join's order columns.
		if (!joinAlgorithm.equals(JoinAlgorithm.MERGE))
		{
			return Collections.emptySet();
		}

		// A nested joined engine contributes its own order columns instead of this join's pair
		// column on that side. Example: MERGE of (MERGE of A and B on a1 = b1) with C on x = c1
		// gives {a1, b1, c1}; x is not added.
		Set<ColumnSourceExpression> result = Sets.newHashSet();
		if (leftSourceEngine instanceof JoinedSourcesEngine)
		{
			result.addAll(((JoinedSourcesEngine) leftSourceEngine).getOrderColumns());
		}
		else
		{
			result.add(joinArgs.getEqColumnsPair().getLeftColumn());
		}
		if (rightSourceEngine instanceof JoinedSourcesEngine)
		{
			result.addAll(((JoinedSourcesEngine) rightSourceEngine).getOrderColumns());
		}
		else
		{
			result.add(joinArgs.getEqColumnsPair().getRightColumn());
		}
		return result;
	}

	/**
	 * Join algorithm to get right rows.
	 */
	public enum JoinAlgorithm
	{
		/**
		 * Get right rows by nested loop
		 */
		NESTED_LOOP,

		/**
		 * Get right rows from merge
		 */
		MERGE,

		/**
		 * Get right rows by hash
		 */
		HASH;
	}

	@Override
	public IRowSet getRowSet(@Nullable IRow externalRow)
	{
		// Every branch assigns both locals or throws. HASH may assign leftRowSet before or after
		// the supplier is built.
		JoinedRowSet.RightRowsSupplier rightRowsSupplier;
		IRowSet leftRowSet;

		switch (joinAlgorithm)
		{

			case NESTED_LOOP:
				// The nested-loop supplier wraps a single right row set opened with the same
				// external row as the left side.
				final IRowSet rightRowSet = rightSourceEngine.getRowSet(externalRow);
				rightRowsSupplier = new JoinedRightRowsSupplierNestedLoop(rightRowSet);
				leftRowSet = leftSourceEngine.getRowSet(externalRow);
				break;

			case HASH:

				leftRowSet = null;
				IRowSet rightRowSet1;
			// For a LEFT join with a filtered right engine, all left rows are collected first to
			// read their equality-column values, and the right side is then fetched only for those
			// values. A null value collection falls back to the unfiltered right row set.
			if (type == JoinType.LEFT && filteredRightSourceEngine != null)
				{
					RowsCollector rowsCollector = new RowsCollector(leftSourceEngine.getRowSet(externalRow),
							joinArgs.getEqColumnsPair().getLeftColumn(), new DataSerializer());
					Collection<Object> leftColumnValues = rowsCollector.getColumnValues();
					if (leftColumnValues == null)
					{
						rightRowSet1 = rightSourceEngine.getRowSet(externalRow);
					}
					else
					{
					rightRowSet1 = filteredRightSourceEngine.getRowSet(leftColumnValues, externalRow);
					}
					// The collector replays the rows it already read, so the left engine is not
					// queried a second time.
					leftRowSet = rowsCollector.getRowSet();
				}
				else
				{
				rightRowSet1 = rightSourceEngine.getRowSet(externalRow);
				}

				rightRowsSupplier = new JoinedRightRowsSupplierHash(collator, rightRowSet1, joinArgs);

				Collection<Object> rightColumnValues;
				// For an INNER join with a filtered left engine, the right values read by the hash
				// supplier restrict the left rows. The assignment inside the condition runs only
				// when the first two tests pass, and a null result falls through to the next
				// branch.
				if (type == JoinType.INNER && filteredLeftSourceEngine != null && (rightColumnValues =
						((JoinedRightRowsSupplierHash) rightRowsSupplier).getRightColumnValues()) != null)
				{
					leftRowSet = filteredLeftSourceEngine.getRowSet(rightColumnValues, externalRow);
				}
			else if (leftRowSet == null)
				{
					leftRowSet = leftSourceEngine.getRowSet(externalRow);
				}
				break;

			case MERGE:
				final IRowSet rightRowSet2 = rightSourceEngine.getRowSet(externalRow);
				rightRowsSupplier = new JoinedRightRowsSupplierMerge(rightRowSet2, joinArgs);
				leftRowSet = leftSourceEngine.getRowSet(externalRow);
				break;

			default:
				throw new SourceException("Unknown join algorithm " + joinAlgorithm);

		}

		// flip is passed through so that joined rows and their columns place the right engine's
		// part first.
		return new JoinedRowSet(type, leftRowSet, condition, rightRowsSupplier, flip);
	}

}
