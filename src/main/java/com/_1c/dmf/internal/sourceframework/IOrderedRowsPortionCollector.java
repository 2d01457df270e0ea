/*
 * Declares one operation that builds a row set from the left side's aliases and columns, rows held
 * in right storage, the right row set, and an iterator over lists of storage row indexes. That
 * iterator's type matches what IOrderedRowsPortioner.portion returns.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.common.collect.MixedStorage;
import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Iterator;
import java.util.List;

public interface IOrderedRowsPortionCollector
{
	IRowSet collectPortions(
		ImmutableSet<SourceIdentifier> possibleLeftSourceAliases,
		ImmutableList<ColumnSourceExpression> leftColumns,
		MixedStorage<IRow> rightStorage,
		IRowSet rightRowSet,
		Iterator<List<Long>> storageRowIndexesIterator);
}
