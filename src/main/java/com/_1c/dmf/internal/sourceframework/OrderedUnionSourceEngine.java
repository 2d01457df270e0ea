/*
 * Merges the rows of several source engines into one row set under this engine's alias, with an
 * optional removal of duplicates. Each getRowSet call opens a row set from every engine with the
 * same external row and wraps each as a MergeIterator input that reads the current row and
 * advances it. MergeIterator then combines them under RowComparator, which compares only the
 * chosen columns with the given orders through OrderedSourceEngine.OrderComparator. The merged
 * rows pass through one reused ResetAliasRow, then into RowSetFromIterator, then into
 * DistinctRowSet when distinct is set, and finally into RowSetWithExternal.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.common.MergeIterator;
import com._1c.dmf.source.IEntityWithColumns;
import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.OrderedSource;
import com._1c.dmf.source.SourceIdentifier;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.text.Collator;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import java8.util.J8Arrays;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

/**
 * Источник данных для объединения нескольких других с сортировкой.
 */
public class OrderedUnionSourceEngine implements ISourceEngine
{
    private final Collator collator;
    private final SourceIdentifier alias;
    private final ImmutableMap<SourceIdentifier, Integer> columnsMap;
    private final IEntityWithColumns columnsInfo;
    private final ImmutableList<ISourceEngine> engines;
    private final boolean distinct;
    private final RowComparator comparator;

    /**
     * Конструктор.
     *
     * @param collator способ сравнения строк
     * @param alias алиас
     * @param columnsMap индексы колонок по именам
     * @param columnsInfo информация о колонках
     * @param engines движки, которые мы будем объединять
     * @param distinct признак того, что из итоговых строк нужно убрать дубликаты
     * @param orderByColumnIndices упорядочиваемые колонки таблицы
     * @param orders порядок сортировки
     */
    public OrderedUnionSourceEngine(Collator collator, SourceIdentifier alias,
        ImmutableMap<SourceIdentifier, Integer> columnsMap, IEntityWithColumns columnsInfo,
        ImmutableList<ISourceEngine> engines, boolean distinct, int[] orderByColumnIndices, OrderedSource.Order[] orders)
    {
        Preconditions.checkNotNull(collator, "collator must not be null");
        Preconditions.checkNotNull(alias, "alias must not be null");
        Preconditions.checkNotNull(columnsMap, "columnsMap must not be null");
        Preconditions.checkNotNull(columnsInfo, "columnsInfo must not be null");
        Preconditions.checkNotNull(engines, "engines must not be null");

        this.collator = collator;
        this.alias = alias;
        this.columnsMap = columnsMap;
        this.columnsInfo = columnsInfo;
        this.engines = engines;
        this.distinct = distinct;
        // The comparator is built once and reused by every row set; its constructor rejects null
        // arrays and arrays of different lengths, so a bad column or order list fails here and not
        // at the first comparison.
        this.comparator = new RowComparator(orderByColumnIndices, collator, orders);
    }

    @Override
    public IRowSet getRowSet(@Nullable IRow externalRow)
    {
        // Every engine receives the same external row; the list is kept because RowSetFromIterator
        // also receives it.
        List<IRowSet> rowSets = StreamSupport.stream(engines)
            .map(engine -> engine.getRowSet(externalRow))
            .collect(Collectors.toList());
        // Each input keeps its own row set position: getValue reads the current row and
        // doNextIfPossible calls next.
        List<MergeIterator.IValueAndIterator<IRow>> iterators = StreamSupport.stream(rowSets)
            .map(OrderByValueAndIterator::new)
            .collect(Collectors.toList());
        MergeIterator<IRow> mergeIterator = MergeIterator.create(
            comparator,
            iterators
        );
        // A single ResetAliasRow serves all merged rows, so every row is reported under this
        // engine's alias, whichever engine it came from.
        OrderedUnionIterator iterator = new OrderedUnionIterator(mergeIterator,
            new ResetAliasRow(alias, columnsMap, columnsInfo));
        IRowSet rowSet = new RowSetFromIterator(iterator, columnsInfo, rowSets);
        // The distinct wrapper goes over the merged row set, so it sees rows from all inputs
        // together and not each input apart.
        if (distinct)
        {
            rowSet = new DistinctSourceEngine.DistinctRowSet(collator, rowSet);
        }

        return RowSetWithExternal.create(rowSet, externalRow);
    }

    /**
     * Значение упорядочивания для {@link MergeIterator}.
     */
    private static final class OrderByValueAndIterator implements MergeIterator.IValueAndIterator<IRow>
    {
        private final IRowSet rowSet;

        private OrderByValueAndIterator(IRowSet rowSet)
        {
            Preconditions.checkNotNull(rowSet, "rowSet must not be null");

            this.rowSet = rowSet;
        }

        @Override
        public IRow getValue()
        {
            // Returns the row at the wrapped row set's current position; it changes after
            // doNextIfPossible advances that row set.
            return rowSet.getRow();
        }

        @Override
        public boolean doNextIfPossible()
        {
            // true means a row is now current; false means this input is used up.
            return rowSet.next();
        }
    }

    /**
     * Итератор строк, который подменяет алиас.
     * <p>
     * Для всех строк используется один и тот же объект строки.
     */
    private static final class OrderedUnionIterator
        implements Iterator<RowSetFromIterator.IRowWrapper>, RowSetFromIterator.IRowWrapper
    {
        private final Iterator<IRow> realIterator;
        /**
         * Строка с подмененным алиасом.
         */
        private final ResetAliasRow row;

        private OrderedUnionIterator(Iterator<IRow> realIterator, ResetAliasRow row)
        {
            Preconditions.checkNotNull(realIterator, "realIterator must not be null");
            Preconditions.checkNotNull(row, "row must not be null");

            this.realIterator = realIterator;
            this.row = row;
        }

        @Override
        public boolean hasNext()
        {
            return realIterator.hasNext();
        }

        @Override
        public RowSetFromIterator.IRowWrapper next()
        {
            // The same row object serves every step: next only points it at the next merged row
            // and returns this iterator as the wrapper. Code that must keep a row past the next
            // step should take getDetachedRow, which calls detach.
            row.setRealRow(realIterator.next());

            return this;
        }

        @Override
        public IRow getRow()
        {
            return row;
        }

        @Override
        public IRow getDetachedRow()
        {
            return row.detach();
        }
    }

    /**
     * Компаратор строк по указанному набору полей и порядков сортировки.
     */
    private static final class RowComparator implements Comparator<IRow>
    {
        private final int[] orderByColumnIndices;
        private final OrderedSourceEngine.OrderComparator comparator;

        private RowComparator(int[] orderByColumnIndices, Collator collator, OrderedSource.Order[] orders)
        {
            Preconditions.checkNotNull(orderByColumnIndices, "orderByColumnIndices must not be null");
            Preconditions.checkNotNull(orders, "orders must not be null");
            Preconditions.checkArgument(orderByColumnIndices.length == orders.length,
                "orderByColumnIndices and orders must be the same size");

            this.orderByColumnIndices = orderByColumnIndices;
            this.comparator = new OrderedSourceEngine.OrderComparator(collator, orders);
        }

        @Override
        public int compare(IRow lhs, IRow rhs)
        {
            // Values are picked by column index in the order of orderByColumnIndices and matched
            // to orders by position. Example: indices {2, 0} with orders {ASC, DESC} compare
            // column 2 ascending, then break ties on column 0 descending.
            return comparator.compare(
                J8Arrays.stream(orderByColumnIndices).mapToObj(lhs::getObject).iterator(),
                J8Arrays.stream(orderByColumnIndices).mapToObj(rhs::getObject).iterator()
            );
        }
    }
}
