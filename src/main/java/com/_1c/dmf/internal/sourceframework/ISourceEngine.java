package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com.e1c.annotations.Nullable;

/**
 * Interface for class that performs actual lazy data processing by tree of sources.
 */
public interface ISourceEngine
{
	/**
	 * externalRow supplies outer values for correlated evaluation and may be null; the caller
	 * closes the returned row set.
	 */
	public IRowSet getRowSet(@Nullable IRow externalRow);
}
