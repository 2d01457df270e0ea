/*
 * Builds new columns from each row of another engine by applying one expression per column, and
 * reports them under its own alias. getRow returns a lazy view whose values are computed each time
 * they are read from the source's current row. getDetachedRow computes every expression at once
 * into a DetachedSourceRow. Both kinds of row find a column name's position through the same
 * columnsMap made by buildColumnsMap, and next and close go straight to the source row set.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.internal.sourceframework.expression.ISourceExpressionFunction;
import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.OrderedColumns;
import com._1c.dmf.source.SourceException;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com._1c.dmf.source.expression.SourceExpressions;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

/**
 * Проекция.
 */
public class ProjectionSourceEngine implements ISourceEngine
{
    private final SourceIdentifier alias;
    private final ISourceEngine source;
    private final OrderedColumns<ISourceExpressionFunction> columns;
    private final ImmutableMap<SourceIdentifier, Integer> columnsMap;

    /**
     * Конструктор.
     *
     * @param alias псевдоним
     * @param source источник данных для проекции
     * @param columns выражения для столбцов
     */
    public ProjectionSourceEngine(SourceIdentifier alias, ISourceEngine source,
        OrderedColumns<ISourceExpressionFunction> columns)
    {
        Preconditions.checkNotNull(alias, "alias must not be null");
        Preconditions.checkNotNull(source, "source must not be null");
        Preconditions.checkNotNull(columns, "columns must not be null");

        this.alias = alias;
        this.source = source;
        this.columns = columns;
        this.columnsMap = buildColumnsMap(columns.getColumnNames());
    }

    /**
     * Positions follow list order, for example [A, B] gives {A: 0, B: 1}; a repeated name makes
     * build() throw IllegalArgumentException, because ImmutableMap rejects duplicate keys.
     */
    public static ImmutableMap<SourceIdentifier, Integer> buildColumnsMap(List<SourceIdentifier> columnNames)
    {
        ImmutableMap.Builder<SourceIdentifier, Integer> columnsMapBuilder =
            ImmutableMap.builderWithExpectedSize(columnNames.size());
        int i = 0;
        for (SourceIdentifier columnName : columnNames)
        {
            columnsMapBuilder.put(columnName, i++);
        }
        return columnsMapBuilder.build();
    }

    @Override
    public IRowSet getRowSet(@Nullable IRow externalRow)
    {
        // Rows are not computed here; the projection only wraps the source row set and evaluates
        // its expressions when rows are read.
        return RowSetWithExternal.create(new ProjectionRowSet(source.getRowSet(externalRow)), externalRow);
    }

    private class ProjectionRowSet extends AbstractEntityWithColumns implements IRowSet
    {
        private final IRowSet rowSet;

        private ProjectionRowSet(IRowSet rowSet)
        {
            Preconditions.checkNotNull(rowSet, "rowSet must not be null");

            this.rowSet = rowSet;
        }

        @Override
        public boolean next()
        {
            return rowSet.next();
        }

        @Override
        public IRow getRow()
        {
            // A new wrapper is made on each call; its values are computed when they are read, not
            // now, so reading one column twice evaluates its expression twice.
            return new ProjectionRow(rowSet.getRow());
        }

        @Override
        public IRow getDetachedRow()
        {
            IRow row = rowSet.getRow();
            // The array gets one slot per expression and is filled in expression order, the same
            // order that getObject(int) uses as the column index.
            Object[] rowData = new Object[columns.getColumnExpressions().size()];
            int i = 0;
            for (ISourceExpressionFunction sourceExpressionFunction : columns.getColumnExpressions())
            {
                rowData[i++] = sourceExpressionFunction.apply(row);
            }
            return new DetachedSourceRow(alias, columnsMap, rowData);
        }

        @Override
        public void close()
        {
            rowSet.close();
        }

        @Override
        protected ImmutableList<ColumnSourceExpression> computeColumns()
        {
            // Each column is named under the projection alias, whatever alias the source rows
            // carried.
            return ImmutableList.copyOf(StreamSupport.stream(columns.getColumnNames())
                .map(name -> SourceExpressions.column(alias, name))
                .collect(Collectors.toList())
            );
        }

        private class ProjectionRow implements IRow
        {
            private final IRow row;

            private ProjectionRow(IRow row)
            {
                Preconditions.checkNotNull(row, "row must not be null");

                this.row = row;
            }

            @Override
            public Object getObject(SourceIdentifier sourceAlias, SourceIdentifier columnName)
            {
                SourceFrameworkPreconditions.checkAlias(sourceAlias, alias);
                Preconditions.checkNotNull(columnName, "columnName must not be null");

                final Integer idx;
                // A name missing from columnsMap raises SourceException naming the column, not a
                // null value.
                if ((idx = columnsMap.get(columnName)) == null)
                {
                    throw new SourceException(IMessagesList.Messages.row_does_not_contain_column(columnName.getName()));
                }
                return getObject(idx);
            }

            @Override
            public Object getObject(int columnIndex)
            {
                // No caching: each call applies the expression to the wrapped row again, and an
                // index outside the expression list throws IndexOutOfBoundsException from the
                // list.
                return columns.getColumnExpressions().get(columnIndex).apply(row);
            }

            @Override
            public ImmutableSet<SourceIdentifier> getPossibleSourceAliases()
            {
                // Aliases and columns come from the enclosing row set, so every row of one
                // projection reports the same metadata.
                return ProjectionRowSet.this.getPossibleSourceAliases();
            }

            @Override
            public ImmutableList<ColumnSourceExpression> getColumns()
            {
                return ProjectionRowSet.this.getColumns();
            }
        }
    }
}
