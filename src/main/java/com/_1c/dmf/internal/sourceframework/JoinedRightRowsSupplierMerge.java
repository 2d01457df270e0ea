package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

/**
 * Правый сапплайер строк для связи {@link JoinedRowSet} при использовании алгоритма merge-джойна.
 * <p>
 * Оба источника должны быть упорядочены по колонкам связи. Правый источник читается только вперед:
 * <ol>
 * <li>Строки правого источника с <tt>null</tt> в колонке связи пропускаются.</li>
 * <li>Если значение левой строки совпадает с {@link #joinColumnValue}, возвращаются строки правого источника с этим
 * значением, собранные в {@link #detachedRightRows}.</li>
 * <li>Иначе правый источник продвигается, пока его значение меньше левого. Если найдено равное значение, собираются
 * соответствующие правые строки; если правый источник закончился, дальнейшие совпадения невозможны.</li>
 * </ol>
 * {@link #detachedRightRows} содержит {@link IRowSet#getDetachedRow() отсоединенные от исходного потока строки}.
 */
public class JoinedRightRowsSupplierMerge implements JoinedRowSet.RightRowsSupplier {

	/**
	 * Правый источник
	 */
	private final IRowSet right;
	/**
	 * Аргументы связи источников
	 */
	private final JoinArgs mergeJoinArgs;

	/**
	 * Строки правого источника со значением колонки связи, равным {@link #joinColumnValue}.
	 *
	 * @see #joinColumnValue
	 */
	private List<IRow> detachedRightRows;
	/**
	 * Закэшированное значение колонки связи текущей строки правого источника; сбрасывается при переходе к следующей
	 * строке.
	 *
	 * @see #isRightOver
	 */
	private Object currentRightValue;
	/**
	 * Последнее значение {@link #currentRightValue}, на котором, как минимум, начали строить {@link #detachedRightRows
	 * правые ряды}.
	 *
	 * @see #isRightOver
	 */
	private Object joinColumnValue;

	/**
	 * Флаг, показывающий, что правый источник закончился или дальнейшие совпадения с ним невозможны.
	 */
	private boolean isRightOver;

	/**
	 * Constructor.
	 *
	 * @param right
	 *            {@link #right правый источник}, не <tt>null</tt>
	 * @param mergeJoinArgs
	 *            аргументы связи источников, из которых достаем {@link JoinArgs.EqColumnsPair выражение связи}
	 */
	JoinedRightRowsSupplierMerge(IRowSet right, JoinArgs mergeJoinArgs) {
		Preconditions.checkNotNull(right, "right must not be null");
		Preconditions.checkNotNull(mergeJoinArgs, "mergeJoinArgs must not be null");
		this.right = right;
		this.mergeJoinArgs = mergeJoinArgs;
		this.detachedRightRows = null;
		// Skips leading right rows with null join values, so joinColumnValue is null only when the
		// right side is empty.
		isRightOver = !next();
		while (!isRightOver && getCurrentRightValue() == null) {
			isRightOver = !next();
		}
		joinColumnValue = isRightOver ? null : getCurrentRightValue();
	}

	@Override
	public IRowSet get(IRow leftRow) {
		Object leftValue =
			leftRow.getObject(mergeJoinArgs.getEqColumnsPair().getLeftColumn().getSourceAlias(),
				mergeJoinArgs.getEqColumnsPair().getLeftColumn().getColumnName());

		// Repeated left values reuse the rows already collected, and rows are built lazily on
		// first match.
		if (mergeJoinArgs.getCompareHelper().equals(leftValue, joinColumnValue)) {
			if (detachedRightRows == null) {
				buildDetachedRightRows();
			}
			return new JoinedRowSet.RowSetFromIterator(detachedRightRows.iterator());
		} else if (!isRightOver && leftValue != null) {
			// Advances the right side past values smaller than the left value, and past nulls;
			// this relies on both inputs being sorted.
			do {
				joinColumnValue = getCurrentRightValue();
				detachedRightRows = null;
			} while ((joinColumnValue == null ||
					mergeJoinArgs.getCompareHelper().compare(leftValue, joinColumnValue) > 0) &&
				next());

			// A null join value here means the right side ran out while still on nulls, so it is
			// treated as smaller than the left value.
			int compareResult = joinColumnValue == null
				? 1
				: mergeJoinArgs.getCompareHelper().compare(leftValue, joinColumnValue);
			if (compareResult != 0) {
				if (compareResult > 0) {
					// Every remaining right value is smaller than this left value, so no later
					// left row can match either.
					isRightOver = true;
				}
				return new JoinedRowSet.RowSetFromIterator(Collections.<IRow>emptyListIterator());
			}

			buildDetachedRightRows();
			return new JoinedRowSet.RowSetFromIterator(detachedRightRows.iterator());
		} else {
			return new JoinedRowSet.RowSetFromIterator(Collections.<IRow>emptyListIterator());
		}
	}

	@Override
	public void close() {
		right.close();
	}

	private void buildDetachedRightRows() {
		detachedRightRows = Lists.newArrayList();
		while (
			!isRightOver
			&& mergeJoinArgs.getCompareHelper().equals(
				joinColumnValue,
				getCurrentRightValue()
			)
		) {
			detachedRightRows.add(right.getDetachedRow());
			// The last matched row ended the source, so nothing is left to compare.
			if (!next()) {
				isRightOver = true;
				break;
			}
		}
	}

	private Object getCurrentRightValue() {
		if (currentRightValue == null) {
			// The value is cached until next() resets it, so repeated comparisons do not re-read
			// the row.
			currentRightValue =
				right.getRow().getObject(mergeJoinArgs.getEqColumnsPair().getRightColumn().getSourceAlias(),
					mergeJoinArgs.getEqColumnsPair().getRightColumn().getColumnName());
		}
		return currentRightValue;
	}

	private boolean next() {
		currentRightValue = null;
		return right.next();
	}

	@Override
	public ImmutableSet<SourceIdentifier> getPossibleSourceAliases() {
		return right.getPossibleSourceAliases();
	}

	@Override
	public ImmutableList<ColumnSourceExpression> getColumns() {
		return right.getColumns();
	}
}
