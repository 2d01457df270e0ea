/*
 * Declares an engine that returns a row set for a collection of values and an optional external
 * row.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com.e1c.annotations.Nullable;

import java.util.Collection;

public interface IFilteredSourceEngine
{
	public IRowSet getRowSet(Collection<Object> values, @Nullable IRow externalRow);
}
