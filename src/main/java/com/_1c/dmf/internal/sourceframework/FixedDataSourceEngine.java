/*
 * Serves a fixed list of value arrays as rows under one source alias and a fixed column list. Each
 * request builds a ServerDataRowSet over those arrays and combines it with the external row
 * through RowSetWithExternal.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.SourceIdentifier;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

public class FixedDataSourceEngine implements ISourceEngine {

	private final SourceIdentifier alias;
	private final ImmutableList<SourceIdentifier> columns;
	private final ImmutableList<Object[]> data;

	public FixedDataSourceEngine(SourceIdentifier alias, ImmutableList<SourceIdentifier> columns,
			ImmutableList<Object[]> data) {
		Preconditions.checkNotNull(alias, "alias must not be null");
		Preconditions.checkNotNull(columns, "rowSet must not be null");
		Preconditions.checkNotNull(data, "rowSet must not be null");
		this.alias = alias;
		this.columns = columns;
		this.data = data;
	}

	@Override
	public IRowSet getRowSet(@Nullable IRow externalRow) {
		// A fresh iterator on each call makes every row set start from the first array; the arrays
		// themselves are shared, not copied.
		return RowSetWithExternal.create(new ServerDataRowSet(alias, columns, data.iterator()), externalRow);
	}
}
