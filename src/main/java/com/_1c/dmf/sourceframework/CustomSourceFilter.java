/*
 * Holds a custom source filter as parallel column names and values, pairing position i of values
 * with position i of columnNames. The constructor requires both to be non-null and of equal
 * length.
 */
package com._1c.dmf.sourceframework;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com._1c.dmf.source.SourceIdentifier;
import com.google.common.collect.ImmutableList;

import java.util.List;

public final class CustomSourceFilter {

	private final ImmutableList<SourceIdentifier> columnNames;
	private final Object[] values;

	public static CustomSourceFilter customSourceFilter(SourceIdentifier columnName, Object value) {
		// Single-column form with one column and one value, so the size check passes.
		return new CustomSourceFilter(ImmutableList.of(columnName), new Object[] { value });
	}

	public static CustomSourceFilter customSourceFilter(List<SourceIdentifier> columnNames, Object[] values) {
		// The column list is copied into an immutable list. The values array is kept as given, and
		// getValues returns that same array.
		return new CustomSourceFilter(ImmutableList.copyOf(columnNames), values);
	}

	private CustomSourceFilter(ImmutableList<SourceIdentifier> columnNames, Object[] values) {
		checkNotNull(columnNames, "columnName must not be null");
		checkNotNull(values, "values must not be null");
		// For example, two column names with one value fail here with IllegalArgumentException.
		checkArgument(columnNames.size() == values.length, "Sizes of columnNames and values must be equal");

		this.columnNames = columnNames;
		this.values = values;
	}

	public List<SourceIdentifier> getColumnNames() {
		return columnNames;
	}

	public Object[] getValues() {
		return values;
	}
}
