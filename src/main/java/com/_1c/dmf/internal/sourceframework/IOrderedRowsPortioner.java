/*
 * Declares one operation that takes row storage and a row set and returns an iterator over lists
 * of long row indexes.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.common.collect.MixedStorage;
import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;

import java.util.Iterator;
import java.util.List;

public interface IOrderedRowsPortioner
{
	Iterator<List<Long>> portion(MixedStorage<IRow> rows, IRowSet rowSet);
}
