/*
 * Turns portions of row ids into an ordered row set. For each portion it reads the rows from
 * shared storage, computes their order-by values, sorts the portion and appends it to one list. It
 * then wraps that list in a row set that reads each row again by id as iteration reaches it.
 * Sorting happens only within a portion, and portions keep the order in which the iterator yields
 * them. The returned row set closes the storage and the upstream row set together.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.common.collect.MixedStorage;
import com._1c.dmf.internal.sourceframework.OrderedSourceEngine.OrderBy;
import com._1c.dmf.internal.sourceframework.OrderedSourceEngine.OrderComparator;
import com._1c.dmf.internal.sourceframework.OrderedSourceEngine.RowOnDisk;
import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.OrderedSource;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.text.Collator;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public final class SimpleOrderedRowsPortionsCollector implements IOrderedRowsPortionCollector
{
    /**
     * Order-by clauses: their columns are applied to each row to get sort keys, and their
     * directions feed the comparator, matched by position.
     */
    private final List<OrderBy> order;
    private final OrderComparator comparator;

    public SimpleOrderedRowsPortionsCollector(Collator collator, List<OrderBy> order)
    {
        this.order = order;
        // The comparator gets one direction per clause, in the same order as the key values built
        // in collectPortions, so key i is compared using direction i.
        this.comparator = new OrderComparator(collator,
                                              StreamSupport.stream(order)
                                                           .map(OrderBy::getOrder)
                                                           .toArray(OrderedSource.Order[]::new));
    }

    /**
     * Takes a prebuilt comparator whose directions have to line up with order by position.
     */
    SimpleOrderedRowsPortionsCollector(List<OrderBy> order, OrderComparator comparator)
    {
        this.order = order;
        this.comparator = comparator;
    }

    @Override
    public IRowSet collectPortions(ImmutableSet<SourceIdentifier> possibleSourceAliases,
                                   ImmutableList<ColumnSourceExpression> columns,
                                   MixedStorage<IRow> rowStorage,
                                   IRowSet rowSetToClose,
                                   Iterator<List<Long>> portions)
    {
        List<RowOnDisk> sortedRows = Lists.newArrayList();
        while (portions.hasNext())
        {
            List<Long> portion = portions.next();
            // Each id is read from storage here only to compute its sort keys. The RowOnDisk is
            // built from the comparator, the key list and the id, and the row itself is read again
            // by id in OrderedRowSet.next.
            List<RowOnDisk> rowsOfPortion =
                StreamSupport.stream(portion)
                             .map(id -> {
                                 IRow row = rowStorage.getById(id);
                                 return new RowOnDisk(comparator,
                                                      StreamSupport.stream(order)
                                                                   .map(OrderBy::getColumn)
                                                                   .map(column -> column.apply(row))
                                                                   .collect(Collectors.toList()), id);
                             })
                             .collect(Collectors.toList());
            // Sorts using RowOnDisk's natural ordering. Example: portions [3,1] and [2], whose
            // keys rank 1<2<3, give 1,3,2, because the second portion is appended after the first
            // without a merge.
            Collections.sort(rowsOfPortion);
            sortedRows.addAll(rowsOfPortion);
        }
        // An empty portions iterator gives an empty row set, whose first call to next returns
        // false.
        return new OrderedRowSet(possibleSourceAliases, columns, rowSetToClose, rowStorage, sortedRows.iterator());
    }

    /**
     * Row set over the sorted ids that keeps only the current row in a field.
     */
    private static final class OrderedRowSet implements IRowSet
    {
        private final ImmutableSet<SourceIdentifier> possibleSourceAliases;
        private final ImmutableList<ColumnSourceExpression> columns;
        private final IRowSet rowSetToClose;
        private final MixedStorage<IRow> rows;
        private final Iterator<RowOnDisk> iterator;
        private IRow currentDetachedRow;

        OrderedRowSet(ImmutableSet<SourceIdentifier> possibleSourceAliases,
                      ImmutableList<ColumnSourceExpression> columns,
                      IRowSet rowSetToClose,
                      MixedStorage<IRow> rows,
                      Iterator<RowOnDisk> iterator)
        {
            Preconditions.checkNotNull(possibleSourceAliases, "possibleSourceAliases must not be null");
            Preconditions.checkNotNull(columns, "columns must not be null");
            Preconditions.checkNotNull(rowSetToClose, "rowSetToClose must not be null");
            Preconditions.checkNotNull(rows, "rows must not be null");
            Preconditions.checkNotNull(iterator, "iterator must not be null");

            this.possibleSourceAliases = possibleSourceAliases;
            this.columns = columns;
            this.rowSetToClose = rowSetToClose;
            this.rows = rows;
            this.iterator = iterator;
        }

        @Override
        public boolean next()
        {
            if (iterator.hasNext())
            {
                // Reads the row by id, so each step makes one storage lookup.
                currentDetachedRow = rows.getById(iterator.next().getId());
                return true;
            }
            else
            {
                return false;
            }
        }

        @Override
        public IRow getRow()
        {
            // Calling getRow before the first successful next fails the current-row check.
            SourceFrameworkPreconditions.checkCurrentRow(currentDetachedRow);
            return currentDetachedRow;
        }

        @Override
        public IRow getDetachedRow()
        {
            SourceFrameworkPreconditions.checkCurrentRow(currentDetachedRow);
            // Returns the same instance as getRow; no separate copy is made.
            return currentDetachedRow;
        }

        @Override
        public void close()
        {
            // The finally block closes the upstream row set even when closing the storage throws.
            try
            {
                rows.close();
            }
            finally
            {
                rowSetToClose.close();
            }
        }

        @Override
        public ImmutableSet<SourceIdentifier> getPossibleSourceAliases()
        {
            return possibleSourceAliases;
        }

        @Override
        public ImmutableList<ColumnSourceExpression> getColumns()
        {
            return columns;
        }
    }
}
