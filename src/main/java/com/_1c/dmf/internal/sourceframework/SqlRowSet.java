/*
 * Adapts a SQL query cursor to the source framework's row-set interface under a single alias. Each
 * successful next() creates a fresh SqlRow that reads values lazily from the cursor, so a row is
 * valid only while it is still the current one. getDetachedRow copies every column of the current
 * row into an array, so the values survive later cursor moves. Column lookup goes from name to a
 * zero-based index through columnsMap, and the class at that index in columnClasses decides how
 * the value is read.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.SourceException;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com._1c.dmf.sql.ISqlRowSet;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Map;

public class SqlRowSet extends AbstractEntityWithColumns implements IRowSet {

    private final SourceIdentifier alias;
    private final ISqlRowSet sqlRowSet;
    /**
     * Column name to zero-based position; these values are used directly as indices into
     * columnClasses and into the detached row array.
     */
    private final ImmutableMap<SourceIdentifier, Integer> columnsMap;
    /**
     * Per-position Java class used to read each column; Void.class marks a column that always
     * reads as null.
     */
    private final Class<?>[] columnClasses;
    private final ISqlConstantCreator sqlConstantCreator;

    /**
     * Null before the first next() and after next() returns false; getRow and getDetachedRow
     * reject the null state.
     */
    private SqlRow currentRow;

    SqlRowSet(SourceIdentifier alias, ISqlRowSet sqlRowSet,
            ImmutableMap<SourceIdentifier, Integer> columnsMap, Class<?>[] columnClasses,
            ISqlConstantCreator sqlConstantCreator) {

        Preconditions.checkNotNull(alias, "alias must not be null");
        Preconditions.checkNotNull(sqlRowSet, "sqlRowSet must not be null");
        Preconditions.checkNotNull(columnsMap, "columnsMap must not be null");
        Preconditions.checkNotNull(columnClasses, "columnClasses must not be null");
        Preconditions.checkNotNull(sqlConstantCreator, "sqlConstantCreator must not be null");
        // Only the counts are compared, which lets every map value serve as an index into
        // columnClasses of the same length.
        Preconditions.checkArgument(columnsMap.size() == columnClasses.length,
                "columnsMap and columnClasses must have equal sizes");

        this.alias = alias;
        this.sqlRowSet = sqlRowSet;
        this.columnsMap = columnsMap;
        this.columnClasses = columnClasses;
        this.sqlConstantCreator = sqlConstantCreator;
    }

    @Override
    public boolean next() {
        boolean next = sqlRowSet.next();
        // A new object per position makes rows obtained earlier fail the identity check in
        // SqlRow.getObject instead of silently reading the new position.
        currentRow = next ? new SqlRow() : null;
        return next;
    }

    @Override
    public IRow getRow() {
        SourceFrameworkPreconditions.checkCurrentRow(currentRow);
        return currentRow;
    }

    @Override
    public IRow getDetachedRow() {
        SourceFrameworkPreconditions.checkCurrentRow(currentRow);

        // Нельзя возвращать строку которая проецирует текущий курсор
        Object[] rowData = new Object[columnsMap.size()];
        // Each value lands at its mapped index, so the array keeps the cursor's column order; an
        // entry name→2 fills rowData[2].
        for (Map.Entry<SourceIdentifier, Integer> entry : columnsMap.entrySet()) {
            rowData[entry.getValue()] = currentRow.getObject(entry.getKey());
        }
        return new DetachedSourceRow(alias, columnsMap, rowData);
    }

    @Override
    public void close() {
        sqlRowSet.close();
    }

    @Override
    protected ImmutableList<ColumnSourceExpression> computeColumns() {
        // Column expressions are built under this row set's alias, with each identifier turned
        // into a source name from its plain name.
        return computeColumns(columnsMap, alias, si -> SourceIdentifier.sourceName(si.getName()));
    }

    private class SqlRow implements IRow {
        private Object getObject(SourceIdentifier columnName) {
            // Identity against the outer currentRow detects that the cursor has moved past this
            // row.
            if (this != currentRow) {
                throw new SourceException(IMessagesList.Messages.sql_row_set_is_not_positioned_on_this_row());
            }
            Integer columnIndex = columnsMap.get(columnName);
            // An unknown column name is an error, not a null value.
            if (columnIndex == null) {
                throw new SourceException(IMessagesList.Messages.row_does_not_contain_column(columnName.getName()));
            }
            return getObject(columnIndex);
        }

        @Override
        public Object getObject(SourceIdentifier sourceAlias, SourceIdentifier columnName) {
            SourceFrameworkPreconditions.checkAlias(sourceAlias, alias);
            return getObject(columnName);
        }

        @Override
        public Object getObject(int columnIndex) {
            Class<?> columnClass = columnClasses[columnIndex];
            // Void columns skip the cursor entirely.
            if (columnClass == Void.class) {
                return null;
            }
            // The cursor is addressed one-based, so column index 0 is read at position 1.
            return sqlConstantCreator.readConstant(
                    columnClasses[columnIndex], sqlRowSet, columnIndex + 1);
        }

        @Override
        public ImmutableSet<SourceIdentifier> getPossibleSourceAliases() {
            // Delegates to the enclosing row set so that every row reports the same aliases and
            // columns as its set.
            return SqlRowSet.this.getPossibleSourceAliases();
        }

        @Override
        public ImmutableList<ColumnSourceExpression> getColumns() {
            return SqlRowSet.this.getColumns();
        }
    }

}
