/*
 * Holds one row's values in an array, indexed through a map from column name to array position and
 * tied to a single source alias. The row can be serialized by a serializer that writes the value
 * array in full. The column map and the alias are written only as indexes into tables kept inside
 * that serializer instance. Deserializing rebuilds rows from those same tables.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.common.collect.IDataInput;
import com._1c.dmf.common.collect.IDataOutput;
import com._1c.dmf.common.collect.IDataSerializer;
import com._1c.dmf.source.ICustomSerializableRow;
import com._1c.dmf.source.IRow;
import com._1c.dmf.source.SourceException;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import java8.util.function.Functions;

@SuppressWarnings("serial")
final class DetachedSourceRow extends AbstractEntityWithColumns implements IRow, Serializable, ICustomSerializableRow {

	private final SourceIdentifier alias;
	private final ImmutableMap<SourceIdentifier, Integer> columnsMap;
	private final Object[] data;

	DetachedSourceRow(SourceIdentifier alias, ImmutableMap<SourceIdentifier, Integer> columnsMap, Object[] data) {
		Preconditions.checkNotNull(alias, "alias must not be null");
		Preconditions.checkNotNull(columnsMap, "columnsMap must not be null");
		Preconditions.checkNotNull(data, "data must not be null");
		// Every column index in the map must address a slot in data, so the map and the array must
		// have equal sizes.
		Preconditions.checkArgument(columnsMap.size() == data.length, "columnsMap and data must have same length");
		this.alias = alias;
		this.columnsMap = columnsMap;
		this.data = data;
	}

	@Override
	public Object getObject(SourceIdentifier sourceAlias, SourceIdentifier columnName) {
		// Only the alias this row was built with is accepted; the shared precondition check
		// rejects any other alias.
		SourceFrameworkPreconditions.checkAlias(sourceAlias, alias);
		Preconditions.checkNotNull(columnName, "columnName must not be null");
		Integer columnIndex = columnsMap.get(columnName);
		if (columnIndex == null) {
			throw new SourceException(IMessagesList.Messages.row_does_not_contain_column(columnName.getName()));
		}
		return data[columnIndex];
	}

	@Override
	public Object getObject(int columnIndex) {
		// The index is used directly on the array, so an out-of-range value throws
		// ArrayIndexOutOfBoundsException.
		return data[columnIndex];
	}

	@Override
	protected ImmutableList<ColumnSourceExpression> computeColumns() {
		return computeColumns(columnsMap, alias, Functions.identity());
	}

	@Override
	public IDataSerializer<IRow> getSerializer() {
		return new RowSerializer();
	}

	/**
	 * Maps and aliases are written as positions in these lists, not as content. Deserializing must
	 * therefore go through the same serializer instance that wrote the rows, after those rows were
	 * written.
	 */
	private static class RowSerializer implements IDataSerializer<IRow> {

		private List<ImmutableMap<SourceIdentifier, Integer>> columnMaps = Lists.newArrayList();
		private List<SourceIdentifier> sourceAliases = Lists.newArrayList();

		@Override
		public void serialize(IDataOutput dataOutput, IRow value) throws IOException {
			DetachedSourceRow row = (DetachedSourceRow) value;

			// Writes the map index, the value count, each value and then the alias index;
			// deserialize reads them back in exactly this order.
			int columnMapsIdx = getColumnMapsIdx(row.columnsMap);
			dataOutput.writeInt(columnMapsIdx);

			dataOutput.writeInt(row.data.length);
			for (Object o : row.data) {
				dataOutput.writeObject(o);
			}

			int sourceAliasIdx = getSourceAliasIdx(row.alias);
			dataOutput.writeInt(sourceAliasIdx);
		}

		@SuppressWarnings("ReferenceEquality")
		private int getColumnMapsIdx(ImmutableMap<SourceIdentifier, Integer> columnsMap) {
			// indexOf compares with equals. The first row's map gets index 0, a later row with an
			// equal map reuses 0, and the first different map gets 1.
			int idx = columnMaps.indexOf(columnsMap);
			if (idx == -1) {
				idx = columnMaps.size();
				columnMaps.add(columnsMap);
			}
			return idx;
		}
		@SuppressWarnings("ReferenceEquality")
		private int getSourceAliasIdx(SourceIdentifier sourceAlias) {
			int idx = sourceAliases.indexOf(sourceAlias);
			if (idx == -1) {
				idx = sourceAliases.size();
				sourceAliases.add(sourceAlias);
			}
			return idx;
		}

		@Override
		public IRow deserialize(IDataInput dataInput) throws IOException {
			int columnsMapIdx = dataInput.readInt();
			int dataLength = dataInput.readInt();
			Object[] data = new Object[dataLength];
			for (int j = 0; j < dataLength; j++) {
				data[j] = dataInput.readObject();
			}
			int sourceAliasIdx = dataInput.readInt();
			// An index this serializer instance never assigned makes List.get throw
			// IndexOutOfBoundsException.
			return new DetachedSourceRow(sourceAliases.get(sourceAliasIdx), columnMaps.get(columnsMapIdx), data);
		}
	}
}
