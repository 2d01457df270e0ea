/*
 * Adapts a store document iterator into an IRowSet by feeding it to RowSetFromIterator. One
 * mutable NoSqlRow is reused for every document. NoSqlRowSetInfo holds the alias and column
 * metadata and resolves names to indices, and detaching copies the current values into a
 * DetachedSourceRow. The document iterator is passed on as the row set's closeable resource.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.internal.sourceframework.RowSetFromIterator.IRowWrapper;
import com._1c.dmf.nosql.INoSqlDocument;
import com._1c.dmf.nosql.INoSqlDocumentIterator;
import com._1c.dmf.source.ColumnNameAndClass;
import com._1c.dmf.source.IEntityWithColumns;
import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.SourceException;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com.e1c.g5rt.utils.common.BigDecimalUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Iterator;

public final class NoSqlRowSet {
	private NoSqlRowSet() {

	}

	public static IRowSet getRowSet(
			SourceIdentifier alias,
			ImmutableList<ColumnSourceExpression> columnsOrder,
			ImmutableMap<SourceIdentifier, Integer> columnsMap,
			ImmutableList<ColumnNameAndClass> columns,
			INoSqlDocumentIterator iterator) {

		NoSqlRowSetInfo noSqlRowSetInfo = new NoSqlRowSetInfo(alias, columnsOrder, columnsMap, columns);

		// The document iterator is listed as the only resource to close.
		return new RowSetFromIterator(
				new RowWrapperIterator(iterator, noSqlRowSetInfo),
				noSqlRowSetInfo,
				Collections.<AutoCloseable> singletonList(iterator));
	}

	/**
	 * Acts as both the iterator and every element it returns. next() swaps the document inside the
	 * single shared row, so a row from getRow is valid only until the next advance.
	 */
	private static final class RowWrapperIterator implements Iterator<IRowWrapper>,
			IRowWrapper {

		private final INoSqlDocumentIterator iterator;
		private final NoSqlRow row;

		private RowWrapperIterator(INoSqlDocumentIterator iterator, NoSqlRowSetInfo noSqlRowSetInfo) {
			this.iterator = iterator;
			this.row = new NoSqlRow(noSqlRowSetInfo);
		}

		@Override
		public boolean hasNext() {
			return iterator.hasNext();
		}

		@Override
		public IRowWrapper next() {
			// The row has no document until the first next(); getObject before that has nothing to
			// read.
			row.document = iterator.next();
			return this;
		}

		@Override
		public IRow getRow() {
			return row;
		}

		@Override
		public IRow getDetachedRow() {
			// Copies the current values so the result survives later advances.
			return row.detach();
		}
	}

	private static final class NoSqlRowSetInfo implements IEntityWithColumns {
		private final SourceIdentifier alias;
		private final ImmutableList<ColumnSourceExpression> columnsOrder;
		private final ImmutableMap<SourceIdentifier, Integer> columnsMap;
		private final ImmutableList<ColumnNameAndClass> columns;
		private transient ImmutableSet<SourceIdentifier> possibleSourceAliases = null;

		private NoSqlRowSetInfo(
				SourceIdentifier alias,
				ImmutableList<ColumnSourceExpression> columnsOrder,
				ImmutableMap<SourceIdentifier, Integer> columnsMap,
				ImmutableList<ColumnNameAndClass> columns) {
			Preconditions.checkNotNull(alias, "alias must not be null");
			Preconditions.checkNotNull(columnsOrder, "columnsOrder must not be null");
			Preconditions.checkNotNull(columnsMap, "columnsMap must not be null");
			Preconditions.checkNotNull(columns, "columns must not be null");

			this.alias = alias;
			this.columnsOrder = columnsOrder;
			this.columnsMap = columnsMap;
			this.columns = columns;
		}

		@Override
		public ImmutableSet<SourceIdentifier> getPossibleSourceAliases() {
			// Built lazily on first request and then cached as a one-element set holding the
			// alias.
			if (possibleSourceAliases == null) {
				possibleSourceAliases = ImmutableSet.of(alias);
			}
			return possibleSourceAliases;
		}

		@Override
		public ImmutableList<ColumnSourceExpression> getColumns() {
			return columnsOrder;
		}

		public int getColumnIndex(SourceIdentifier sourceAlias, SourceIdentifier columnName) {
			// The alias is checked before the name lookup. An unknown column name raises a
			// SourceException naming that column.
			SourceFrameworkPreconditions.checkAlias(sourceAlias, alias);
			Integer columnIndex = columnsMap.get(columnName);
			if (columnIndex == null) {
				throw new SourceException(IMessagesList.Messages.row_does_not_contain_column(columnName.getName()));
			}
			return columnIndex;
		}

		public ColumnNameAndClass getNameAndClass(int columnIndex) {
			return columns.get(columnIndex);
		}

		public IRow getDetachedRow(IRow row) {
			// Values are read by index through getObject, so the type check and BigDecimal
			// normalization also apply to the copied data.
			Object[] data = new Object[columns.size()];
			for (int i = 0; i < columns.size(); i++) {
				data[i] = row.getObject(i);
			}
			return new DetachedSourceRow(alias, columnsMap, data);
		}
	}

	private static final class NoSqlRow implements IRow {
		private final NoSqlRowSetInfo noSqlRowSetInfo;
		private INoSqlDocument document;

		private NoSqlRow(NoSqlRowSetInfo noSqlRowSetInfo) {
			this.noSqlRowSetInfo = noSqlRowSetInfo;
		}

		@Override
		public Object getObject(SourceIdentifier sourceAlias, SourceIdentifier columnName) {
			return getObject(noSqlRowSetInfo.getColumnIndex(sourceAlias, columnName));
		}

		@Override
		public Object getObject(int columnIndex) {
			ColumnNameAndClass nameAndClass = noSqlRowSetInfo.getNameAndClass(columnIndex);

			Object result = document.getProperty(nameAndClass.getColumnName());
			// A missing property, or one of a different class than declared, reads as null,
			// because isInstance is false for null and for mismatched types.
			if (!nameAndClass.getColumnClass().isInstance(result)) {
				return null;
			}

			// Decimals are normalized through BigDecimalUtil before being returned; other values
			// are returned unchanged.
			if (result instanceof BigDecimal) {
				return BigDecimalUtil.normalize((BigDecimal) result);
			}

			return result;
		}

		@Override
		public ImmutableSet<SourceIdentifier> getPossibleSourceAliases() {
			return noSqlRowSetInfo.getPossibleSourceAliases();
		}

		@Override
		public ImmutableList<ColumnSourceExpression> getColumns() {
			return noSqlRowSetInfo.getColumns();
		}

		public IRow detach() {
			return noSqlRowSetInfo.getDetachedRow(this);
		}
	}
}
