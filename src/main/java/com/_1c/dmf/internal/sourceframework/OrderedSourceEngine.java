/*
 * Wraps a base source engine so that each getRowSet call gives back rows grouped into portions of
 * ids held in a fresh MixedStorage. The base row set and the storage go to the portioner, which
 * turns rows into lists of storage ids, and the portion collector then builds the returned row set
 * from those ids, the same storage and the base row set's aliases and columns. OrderBy describes
 * one sort field with collator-aware value wrapping. OrderComparator compares two value sequences
 * field by field, and RowOnDisk pairs such values with a storage id for a total order.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.common.ComparableBytes;
import com._1c.dmf.common.collect.MixedStorage;
import com._1c.dmf.internal.sourceframework.expression.ComposeSourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.expression.ISourceExpressionFunction;
import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.OrderedSource.Order;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.text.Collator;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Источник данных, который помещает строки в хранилище и отдает их портионами.
 */
public final class OrderedSourceEngine extends TransformingSourceEngineBase
{
    private final IOrderedRowsPortioner portioner;
    private final IOrderedRowsPortionCollector portionCollector;

    /**
     * Конструктор.
     *
     * @param baseSourceEngine исходный движок источника данных
     * @param portioner разбиение строк
     * @param portionCollector метод сбора портиона в источник
     */
    public OrderedSourceEngine(ISourceEngine baseSourceEngine, IOrderedRowsPortioner portioner,
        IOrderedRowsPortionCollector portionCollector)
    {
        super(baseSourceEngine);

        Preconditions.checkNotNull(portioner, "portioner must not be null");
        Preconditions.checkNotNull(portionCollector, "portionCollector must not be null");

        this.portioner = portioner;
        this.portionCollector = portionCollector;
    }

    @Override
    public IRowSet getRowSet(@Nullable IRow externalRow)
    {
        // A new storage is made on every call, so the ids the portioner returns only make sense
        // within this call's storage; the same instance must reach both the portioner and the
        // collector.
        MixedStorage<IRow> rowStorage = new MixedStorage<IRow>(new DataSerializer());
        IRowSet rowSet = baseSourceEngine.getRowSet(externalRow);
        // Aliases and columns come from the base row set, so the returned row set reports the same
        // shape as the base one.
        ImmutableSet<SourceIdentifier> possibleSourceAliases = rowSet.getPossibleSourceAliases();
        ImmutableList<ColumnSourceExpression> columns = rowSet.getColumns();
        // With OrderedRowsPortionerBase, creating this iterator already advances the base row set
        // and stores the first portion's rows, so rows are read from here on and not only when the
        // collector asks.
        Iterator<List<Long>> portions = portioner.portion(rowStorage, rowSet);

        // отдаем внешнюю обертку, которая должна будет знать колонки и алиасы для своих строк.
        return portionCollector.collectPortions(possibleSourceAliases, columns, rowStorage, rowSet, portions);
    }

    /**
     * Описание поля для сортировки.
     */
    public static class OrderBy
    {
        private final ISourceExpressionFunction column;
        private final Order order;

        /**
         * Создает описание поля для сортировки.
         *
         * @param collator способ сравнения строк
         * @param column выражение поля
         * @param order порядок сортировки
         *
         * @return описание поля для сортировки
         */
        public static OrderBy orderBy(Collator collator, ISourceExpressionFunction column, Order order)
        {
            // Each value the column yields is passed through
            // JoinedRightRowsSupplierHash.wrapObject with the collator before any comparison; the
            // constructor is private, so outside code builds OrderBy only through this factory.
            return new OrderBy(new ComposeSourceExpressionFunction(column,
                s -> JoinedRightRowsSupplierHash.wrapObject(collator, s)), order);
        }

        private OrderBy(ISourceExpressionFunction column, Order order)
        {
            Preconditions.checkNotNull(column, "column must not be null");
            Preconditions.checkNotNull(order, "order must not be null");

            this.column = column;
            this.order = order;
        }

        public ISourceExpressionFunction getColumn()
        {
            return column;
        }

        public Order getOrder()
        {
            return order;
        }
    }

    /**
     * Строка на диске.
     */
    static final class RowOnDisk implements Comparable<RowOnDisk>
    {
        private final OrderComparator comparator;
        private final List<Object> values;
        private final long id;

        RowOnDisk(OrderComparator comparator, List<Object> values, long id)
        {
            Preconditions.checkNotNull(comparator, "comparator must not be null");
            Preconditions.checkNotNull(values, "values must not be null");

            this.comparator = comparator;
            this.values = values;
            this.id = id;
        }

        @Override
        public int compareTo(RowOnDisk o)
        {
            // Values are compared field by field first, and equal values fall back to the id, so
            // two rows with different ids never compare as equal. Example: values [5] with id 3
            // and values [5] with id 7 give a negative result, so id 3 sorts first.
            int compareResult = comparator.compare(values.iterator(), o.values.iterator());

            return (compareResult != 0) ? compareResult : Long.compare(id, o.id);
        }

        public long getId()
        {
            return id;
        }
    }

    /**
     * Сравнение поля для сортировки.
     */
    static final class OrderComparator implements Comparator<Iterator<Object>>
    {
        private final Collator collator;
        /**
         * The length of orders sets how many fields are compared; each iterator passed to compare
         * must yield at least that many values, or next() throws NoSuchElementException.
         */
        private final Order[] orders;

        /**
         * Конструктор.
         *
         * @param collator способ сравнения строк
         * @param orders порядки сортировок в порядке вложенности
         */
        OrderComparator(Collator collator, Order[] orders)
        {
            Preconditions.checkNotNull(collator, "collator must not be null");
            Preconditions.checkNotNull(orders, "orders must not be null");

            this.collator = collator;
            this.orders = orders;
        }

        @Override
        public int compare(Iterator<Object> left, Iterator<Object> right)
        {

            // One value is taken from each side per order, in nesting order, and the first field
            // that differs decides the result.
            for (int i = 0; i < orders.length; i++)
            {
                Object lhs = left.next();
                Object rhs = right.next();

                int compareResult;
                // Two nulls are equal, and a null is less than any non-null value, so under ASC
                // nulls come first and under DESC the sign flip puts them last.
                if ((lhs == null) || (rhs == null))
                {
                    if ((lhs == null) && (rhs == null))
                    {
                        compareResult = 0;
                    }
                    else
                    {
                        compareResult = (lhs == null) ? -1 : 1;
                    }
                }
                else
                {
                    // The kind of rhs picks the comparison: strings go through the collator, byte
                    // arrays through ComparableBytes.compareArrays, anything else through
                    // Comparable; lhs is expected to be of the same kind, since the casts fail
                    // with ClassCastException otherwise.
                    if (rhs instanceof String)
                    {
                        compareResult = collator.compare(lhs, rhs);
                    }
                    else if (rhs instanceof byte[])
                    {
                        compareResult = ComparableBytes.compareArrays((byte[])lhs, (byte[])rhs);
                    }
                    else
                    {
                        @SuppressWarnings("unchecked")
                        Comparable<Object> left2 = (Comparable<Object>)lhs;
                        compareResult = left2.compareTo(rhs);
                    }
                }

                if (compareResult != 0)
                {
                    // DESC negates the result. Example: orders [ASC, DESC], left (1, "b"), right
                    // (1, "a"): the first field gives 0, the collator puts "b" after "a" for a
                    // positive result, the flip makes it negative, so (1, "b") sorts first.
                    return orders[i].equals(Order.ASC) ? compareResult : -compareResult;
                }
            }

            // Reached when every field is equal or when orders is empty.
            return 0;
        }
    }

}
