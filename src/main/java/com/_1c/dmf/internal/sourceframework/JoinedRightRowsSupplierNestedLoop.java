package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Правый сапплаер строк для связи {@link JoinedRowSet} при использовании алгоритма nested-loop-джойна.
 * <p>
 * Алгоритм работает следующим образом:
 * <ol>
 *     <li>Первый вызов {@link #get(IRow)} возвращает набор строк, читающий правый источник и запоминающий все
 *     прочитанные строки.</li>
 *     <li>После закрытия этого набора последующие вызовы {@link #get(IRow)} возвращают запомненные строки с самого
 *     начала.</li>
 * </ol>
 * </p>
 */
public class JoinedRightRowsSupplierNestedLoop implements JoinedRowSet.RightRowsSupplier {

	/**
	 * Правый источник
	 */
	private IRowSet right;

	/**
	 * Закрыт ли набор строк, читавший правый источник при первом вызове {@link #get(IRow)}.
	 *
	 * @see #detachedRightRows
	 */
	private boolean isRightUsed;
	/**
	 * Строки правого источника, запомненные при его чтении.
	 */
	private List<IRow> detachedRightRows;

	/**
	 * Constructor.
	 *
	 * @param right
	 *            {@link #right правый источник}, не <tt>null</tt>
	 */
	JoinedRightRowsSupplierNestedLoop(IRowSet right) {
		Preconditions.checkNotNull(right, "right must not be null");
		this.right = right;
		isRightUsed = false;
	}

	/**
	 * Возвращает строки правого источника с самого начала.
	 * @param leftRow левая строка, не используется
	 * @return набор строк правого источника
	 */
	@Override
	public IRowSet get(IRow leftRow) {
		if (!isRightUsed) {
			detachedRightRows = Lists.newArrayList();
			// The first caller gets a row set that records rows while reading, so the right source
			// is read only once.
			return new IRowSet() {
				@Override
				public ImmutableSet<SourceIdentifier> getPossibleSourceAliases() {
					return right.getPossibleSourceAliases();
				}

				@Override
				public ImmutableList<ColumnSourceExpression> getColumns() {
					return right.getColumns();
				}

				@Override
				public boolean next() {
					boolean result = right.next();
					if (result)
						detachedRightRows.add(right.getDetachedRow());
					return result;
				}

				@Override
				public IRow getRow() {
					// Always the row just added by next(), so getRow() must not be called before
					// next() returns true.
					return detachedRightRows.get(detachedRightRows.size() - 1);
				}

				@Override
				public IRow getDetachedRow() {
					return getRow();
				}

				@Override
				public void close() {
					// Closing this set does not close the right source; it only switches later
					// calls to replay the recorded rows.
					isRightUsed = true;
				}
			};
		} else {
			// If the first set was not read to the end, only the rows read so far are replayed.
			return new JoinedRowSet.RowSetFromIterator(detachedRightRows.iterator());
		}
	}

	@Override
	public void close() {
		right.close();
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
