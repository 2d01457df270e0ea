/*
 * Contract for a custom source connection that returns column-name sets and runs queries yielding
 * rows as Object arrays.
 */
package com._1c.dmf.sourceframework;

import com._1c.dmf.source.SourceIdentifier;
import com.e1c.annotations.Nullable;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public interface ICustomSourceConnection {

	List<Set<SourceIdentifier>> getFilterableColumns();

	Iterator<Object[]> executeQuery(List<SourceIdentifier> columnNames, @Nullable CustomSourceFilter filter,
			Object[] values, @Nullable Object source);
}
