/*
 * Wraps another source engine so that every row it produces gains a leading row-number column. For
 * each row pulled from the base row set, the window functions are evaluated into a key. A multiset
 * keeps one running counter per distinct key, so rows are numbered separately within each window.
 * The counters live in the row set built by getRowSet, so each call starts numbering afresh.
 * Columns of numbered rows are the number followed by the base row's columns.
 */
package com._1c.dmf.internal.sourceframework;

import static com._1c.dmf.internal.sourceframework.SourceFrameworkPreconditions.checkCurrentRow;
import static com._1c.dmf.source.SourceIdentifier.rowNumber;
import static com._1c.dmf.source.expression.SourceExpressions.column;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com._1c.dmf.common.V8Objects;
import static com._1c.dmf.internal.sourceframework.IMessagesList.Messages;
import com._1c.dmf.internal.sourceframework.expression.ISourceExpressionFunction;
import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.SourceException;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com.e1c.annotations.Nullable;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multiset;

import java.io.Serializable;
import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public class RowNumeratorEngine implements ISourceEngine {

    private final SourceIdentifier alias;
    private final ISourceEngine baseSourceEngine;
    /**
     * Evaluated on every row to form the window key. The list must not be empty, or the first call
     * to next fails in the Window constructor.
     */
    private final List<ISourceExpressionFunction> windowFunction;
    /**
     * Evaluated only on the first row seen for each window, and its result is cast to Integer.
     */
    private final ISourceExpressionFunction startNumber;

    public RowNumeratorEngine(
        SourceIdentifier alias,
        ISourceEngine baseSourceEngine,
        List<ISourceExpressionFunction> windowFunction,
        ISourceExpressionFunction startNumber)
    {
        checkNotNull(alias, "alias must not be null");
        checkNotNull(baseSourceEngine, "baseSourceEngine must not be null");
        checkNotNull(windowFunction, "windowFunction must not be null");
        checkNotNull(startNumber, "startNumber must not be null");
        this.alias = alias;
        this.baseSourceEngine = baseSourceEngine;
        this.windowFunction = windowFunction;
        this.startNumber = startNumber;
    }

    @Override
    public IRowSet getRowSet(@Nullable IRow externalRow) {
        return new NumeratedRowSet(baseSourceEngine.getRowSet(externalRow));
    }

    /**
     * Prepends the row number to a base row. Index 0, and the row-number column under
     * rowNumberAlias, give the number; everything else is forwarded, with indices shifted by one.
     */
    private static class NumeratedRow extends AbstractEntityWithColumns implements IRow, Serializable {

        private final SourceIdentifier rowNumberAlias;
        private final int rowNumber;
        private final IRow row;

        NumeratedRow(SourceIdentifier rowNumberAlias, int rowNumber, IRow row) {
            checkNotNull(rowNumberAlias, "rowNumberAlias must not be null");
            checkNotNull(row, "row must not be null");
            this.rowNumberAlias = rowNumberAlias;
            this.rowNumber = rowNumber;
            this.row = row;
        }

        private static boolean isRowNumber(SourceIdentifier columnName) {
            return rowNumber().equals(columnName);
        }

        @Override
        public Object getObject(SourceIdentifier sourceAlias, SourceIdentifier columnName) {
            checkNotNull(columnName, "columnName must not be null");
            // Under the numbering alias only the row-number column exists, and any other name
            // there is an error rather than a fall-through to the base row.
            if (rowNumberAlias.equals(sourceAlias)) {
                if (!isRowNumber(columnName))
                    throw new SourceException(Messages.row_does_not_contain_column(columnName.getName()));
                return rowNumber;
            } else {
                return row.getObject(sourceAlias, columnName);
            }
        }

        @Override
        public Object getObject(int columnIndex) {
            if (columnIndex == 0)
                return rowNumber;
            else
                return row.getObject(columnIndex - 1);
        }

        @Override
        protected ImmutableList<ColumnSourceExpression> computeColumns() {
            ImmutableList.Builder<ColumnSourceExpression> result = ImmutableList.builder();
            result.add(column(rowNumberAlias, rowNumber()));
            result.addAll(row.getColumns());
            return result.build();
        }
    }

    private class NumeratedRowSet extends AbstractEntityWithColumns implements IRowSet {

        /**
         * Counts rows per window. A window's count after the current row is added is that row's
         * number.
         */
        private final Multiset<Window> windowSet = HashMultiset.create();

        private final IRowSet rowSet;

        private NumeratedRow currentRow;

        private NumeratedRowSet(IRowSet rowSet) {
            checkNotNull(rowSet, "rowSet must not be null");
            this.rowSet = rowSet;
        }

        @Override
        public boolean next() {
            if (rowSet.next()) {
                Window window = new Window(
                    StreamSupport.stream(windowFunction)
                        .map(function -> function.apply(rowSet.getRow()))
                        .collect(Collectors.toList()));
                // The first row of a window seeds its counter with the start number
                if (!windowSet.contains(window))
                    windowSet.add(window, (Integer) startNumber.apply(rowSet.getRow()));
                // The number is the seed plus one per row: with a start number of 0 a window's
                // rows get 1, 2, 3, and with 10 they get 11, 12, 13. A negative start makes the
                // multiset reject the seeding add with an IllegalArgumentException.
                windowSet.add(window);
                currentRow = new NumeratedRow(alias, windowSet.count(window), rowSet.getRow());
            } else {
                currentRow = null;
            }
            return (currentRow != null);
        }

        @Override
        public IRow getRow() {
            checkCurrentRow(currentRow);
            return currentRow;
        }

        @Override
        public IRow getDetachedRow() {
            checkCurrentRow(currentRow);
            // Keeps the number already assigned instead of counting again, so this call advances
            // no counter. It wraps the base set's detached row rather than the current one.
            return new NumeratedRow(alias, currentRow.rowNumber, rowSet.getDetachedRow());
        }

        @Override
        public void close() {
            rowSet.close();
        }

        @Override
        protected ImmutableList<ColumnSourceExpression> computeColumns() {
            ImmutableList.Builder<ColumnSourceExpression> result = ImmutableList.builder();
            result.add(column(alias, rowNumber()));
            result.addAll(rowSet.getColumns());
            return result.build();
        }

        /**
         * Key of one numbering window: the list of window-function values for a row.
         */
        private class Window {

            final List<Object> values;

            private Window(List<Object> values) {
                checkNotNull(values, "column must not be null");
                checkArgument(!values.isEmpty(), "values must not be empty");
                this.values = values;
            }

            /**
             * Compares element by element with V8Objects.valueEquals, and hashCode is built from
             * V8Objects.valueHashCode, so the multiset groups rows by those value semantics rather
             * than by Java equals.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o)
                    return true;
                if (!(o instanceof Window))
                    return false;
                Window window = (Window)o;
                if (values.size() != window.values.size())
                    return false;
                for (int i = 0; i < values.size(); i++) {
                    if (!V8Objects.valueEquals(values.get(i), window.values.get(i)))
                        return false;
                }
                return true;
            }

            @Override
            public int hashCode() {
                // Hashes the list of per-element value hashes, matching the element-wise equality
                // above.
                return StreamSupport.stream(values).map(V8Objects::valueHashCode).collect(Collectors.toList()).hashCode();
            }
        }
    }
}
