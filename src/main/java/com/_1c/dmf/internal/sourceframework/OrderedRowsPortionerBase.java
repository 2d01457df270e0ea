package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.common.collect.MixedStorage;
import com._1c.dmf.internal.sourceframework.OrderedSourceEngine.OrderBy;
import com._1c.dmf.internal.sourceframework.OrderedSourceEngine.OrderComparator;
import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.OrderedSource.Order;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.text.Collator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

/**
 * Базовая реализация портионирования строк.
 */
public final class OrderedRowsPortionerBase implements IOrderedRowsPortioner
{
    /**
     * Shared instance; this is only safe because SinglePortionStrategy keeps no state, while
     * order-based portioners get a fresh strategy each time.
     */
    private final static IOrderedRowsPortioner SINGLE_PORTION =
        new OrderedRowsPortionerBase(new SinglePortionStrategy());

    private final IPortionStrategy portionStrategy;

    private OrderedRowsPortionerBase(IPortionStrategy portionStrategy)
    {
        this.portionStrategy = portionStrategy;
    }

    /**
     * Возвращает портионер, который помещает все строки в один портион.
     *
     * @return портионер, который помещает все строки в один портион
     */
    public static IOrderedRowsPortioner singlePortionPortioner()
    {
        return SINGLE_PORTION;
    }

    /**
     * Возвращает порционер, который создает портионы на основе значения полей.
     * <p>
     * Строки объединяются в портионы, если все поля указанные в поле {@code startOrder} равны в смежных строках.
     *
     * @param collator сравнение строк
     * @param startOrder правила сортировки портионов
     *
     * @return порционер, который создает порционы на основе значения полей
     */
    public static IOrderedRowsPortioner orderBasedPortioner(Collator collator, List<OrderBy> startOrder)
    {
        // The comparator uses only the orders from startOrder, so it compares exactly as many
        // values as startOrder has columns, in the same sequence.
        return new OrderedRowsPortionerBase(new OrderStartPortionStrategy(
            startOrder,
            new OrderComparator(collator, StreamSupport.stream(startOrder)
                .map(OrderBy::getOrder)
                .toArray(Order[]::new))
        ));
    }

    @Override
    public Iterator<List<Long>> portion(MixedStorage<IRow> rowStorage, IRowSet rowSet)
    {
        return new IteratorImpl(portionStrategy, rowStorage, rowSet);
    }

    private static final class IteratorImpl implements Iterator<List<Long>>
    {
        private final IPortionStrategy portionStrategy;
        private final MixedStorage<IRow> rowStorage;
        private final IRowSet rowSet;
        @Nullable
        private List<Long> portion;
        private boolean finished;

        private IteratorImpl(IPortionStrategy portionStrategy, MixedStorage<IRow> rowStorage, IRowSet rowSet)
        {
            this.portionStrategy = portionStrategy;
            this.rowStorage = rowStorage;
            this.rowSet = rowSet;
            // The row set is advanced once up front so the first portion can start from a current
            // row; an empty row set makes the iterator finished with no portions.
            this.finished = !rowSet.next();
            this.portion = null;
            if (!finished)
            {
                getPortion();
            }
        }

        @Override
        public boolean hasNext()
        {
            // A portion can still be pending after finished is set, because loading the last
            // portion reads past the final row; only both conditions together mean the end.
            if (finished && portion == null)
            {
                // больше данных нет
                return false;
            }

            // если не загружен портион, то загружаем
            if (portion == null)
            {
                // Reached only when finished is false, so the row set is already positioned on the
                // first row of the next portion.
                getPortion();
            }

            return true;
        }

        @Override
        public List<Long> next()
        {
            if (portion == null)
            {
                if (!hasNext())
                {
                    throw new NoSuchElementException();
                }
                // это условие верно и проверяется для поиска Intellij IDEA
                Preconditions.checkState(portion != null);
            }

            // Clearing the field hands the list to the caller, and makes the next hasNext load the
            // following portion.
            List<Long> result = portion;
            portion = null;
            return result;
        }

        /**
         * Precondition: the row set is positioned on an unconsumed row. On return it is either
         * exhausted (finished is set) or positioned on the first row of the next portion, which is
         * not added here.
         */
        private void getPortion()
        {
            portion = Lists.newArrayList();
            // The detached row, not the current one, goes to storage and init, because the current
            // row object may be overwritten by the next call to next().
            IRow firstRow = rowSet.getDetachedRow();
            addDetachedRow(firstRow);
            portionStrategy.init(firstRow);
            while (true)
            {
                if (!rowSet.next())
                {
                    finished = true;
                    break;
                }
                // The comparison uses getRow without detaching, so only rows that are kept pay for
                // detaching.
                if (portionStrategy.isSamePortion(rowSet.getRow()))
                {
                    addDetachedRow(rowSet.getDetachedRow());
                }
                else
                {
                    // мы выбрали строку не из нашего портиона, надо возвращаться
                    // не помещаем строку в портион
                    break;
                }
            }
        }

        private void addDetachedRow(IRow row)
        {
            final long id = rowStorage.addAndGetId(row);
            portion.add(id);
        }
    }

    /**
     * Стратегия портионирования.
     */
    private interface IPortionStrategy
    {
        /**
         * Инициализация стратегии.
         *
         * @param row строка
         */
        void init(IRow row);

        /**
         * Проверка, относится ли текущая строка к тому же набору, что и первая.
         *
         * @param row строка
         *
         * @return {@code true} - текущая строка относится к тому же набору, что и первая,
         *          {@code false} - текущая строка относится к другой группе
         */
        boolean isSamePortion(IRow row);
    }

    /**
     * Стратегия, при которой все строки попадают в одну партию.
     */
    private static final class SinglePortionStrategy implements IPortionStrategy
    {

        @Override
        public void init(IRow row)
        {}

        @Override
        public boolean isSamePortion(IRow row)
        {
            // Every row belongs to the first portion, so getPortion reads the whole row set into
            // one list.
            return true;
        }
    }

    /**
     * Стратегия, при которой в одну группу попадают строки, которые имеют одинаковые значения полей сортировки.
     */
    private static final class OrderStartPortionStrategy implements IPortionStrategy
    {
        /**
         * Each strategy instance holds values of the current portion, so sharing it between
         * iterators running at the same time would mix their portions.
         */
        private final List<OrderBy> startOrder;
        private final OrderComparator comparator;
        /**
         * Значение полей из индикаторной строки портиона.
         */
        @Nullable
        private List<Object> values;

        private OrderStartPortionStrategy(List<OrderBy> startOrder, OrderComparator comparator)
        {
            this.startOrder = startOrder;
            this.comparator = comparator;
        }

        @Override
        public void init(IRow row)
        {
            // Values are computed once from the first row of a portion; later rows are compared
            // against this snapshot.
            values = StreamSupport.stream(startOrder)
                .map(OrderBy::getColumn)
                .map(it -> it.apply(row))
                .collect(Collectors.toList());
        }

        @Override
        public boolean isSamePortion(IRow row)
        {
            // values is set by init, and init always runs before isSamePortion in getPortion.
            return comparator.compare(
                values.iterator(),
                StreamSupport.stream(startOrder)
                    .map(OrderBy::getColumn)
                    .map(it -> it.apply(row))
                    .iterator()
            ) == 0;
        }
    }
}
