package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.internal.sourceframework.values.CompareHelper;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;

/**
 * Аргументы соединения двух IRowSet
 */
public class JoinArgs {

	/**
	 * Пара колонок для выражения <i>left = right</i>
	 */
	private final EqColumnsPair eqColumnsPair;
	/**
	 * Хелпер для сравнения значений типов {@link ResultType.ResultClass#TEXT} по настроенной locale и типов
	 * {@link ResultType.ResultClass#BINARY}
	 */
	private final CompareHelper compareHelper;

	/**
	 * Constructor.
	 *
	 * @param eqColumnsPair
	 *            пара для выражения <i>left = right</i>, не <tt>null</tt>
	 * @param compareHelper
	 *            хелпер для сравнения значений, может быть <tt>null</tt>
	 */
	public JoinArgs(EqColumnsPair eqColumnsPair, @Nullable CompareHelper compareHelper) {
		// Only the column pair is required; compareHelper may be null, so a caller that compares
		// values must check for null first.
		Preconditions.checkNotNull(eqColumnsPair, "eqColumnsPair must not be null");
		this.eqColumnsPair = eqColumnsPair;
		this.compareHelper = compareHelper;
	}

	/**
	 * @return eqColumnsPair, not null
	 */
	public EqColumnsPair getEqColumnsPair() {
		return eqColumnsPair;
	}

	/**
	 * @return compareHelper, may be null
	 */
	@Nullable
	public CompareHelper getCompareHelper() {
		return compareHelper;
	}

	/**
	 * Пара колонок для выражения <i>left = right</i>
	 */
	public static final class EqColumnsPair {

		private final ColumnSourceExpression leftColumn;
		private final ColumnSourceExpression rightColumn;

		/**
		 * Constructor.
		 *
		 * @param leftColumn
		 *            левая колонка, не <tt>null</tt>
		 * @param rightColumn
		 *            правая колонка, не <tt>null</tt>
		 */
		public EqColumnsPair(ColumnSourceExpression leftColumn, ColumnSourceExpression rightColumn) {
			// Both columns are required, so getters on this pair never return null.
			Preconditions.checkNotNull(leftColumn, "leftColumn must not be null");
			Preconditions.checkNotNull(rightColumn, "rightColumn must not be null");
			this.leftColumn = leftColumn;
			this.rightColumn = rightColumn;
		}

		/**
		 * @return leftColumn, not null
		 */
		public ColumnSourceExpression getLeftColumn() {
			return leftColumn;
		}

		/**
		 * @return rightColumn, not null
		 */
		public ColumnSourceExpression getRightColumn() {
			return rightColumn;
		}
	}
}
