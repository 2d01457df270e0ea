/*
 * Adapts an iterator of row wrappers to the row-set cursor protocol. next advances and remembers
 * the current wrapper, getRow and getDetachedRow read from it, and column metadata comes from a
 * separate description. Closing releases a list of resources handed in at construction, not the
 * iterator itself.
 */
package com._1c.dmf.internal.sourceframework;

import static com.google.common.base.Preconditions.checkNotNull;

import static com._1c.dmf.internal.sourceframework.IMessagesList.Messages;
import com._1c.dmf.source.IEntityWithColumns;
import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.SourceException;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Iterator;
import java.util.List;

public final class RowSetFromIterator implements IRowSet {

    /**
     * Supplies both the live row and a detached copy for one iterator element.
     */
    public interface IRowWrapper {

        IRow getRow();
        IRow getDetachedRow();
    }

    private final Iterator<IRowWrapper> iterator;
    private final IEntityWithColumns columnsInfo;
    private final List<? extends AutoCloseable> closeables;

    /**
     * Null before the first next and after the iterator is exhausted. Both row getters throw
     * SourceException in that state.
     */
    private IRowWrapper value;

    public RowSetFromIterator(
        Iterator<IRowWrapper> iterator,
        IEntityWithColumns columnsInfo,
        List<? extends AutoCloseable> closeables)
    {
        checkNotNull(iterator, "iterator must not be null");
        checkNotNull(columnsInfo, "columnsInfo must not be null");
        checkNotNull(closeables, "closeables must not be null");
        this.iterator = iterator;
        this.columnsInfo = columnsInfo;
        this.closeables = closeables;
        value = null;
    }

    @Override
    public boolean next() {
        if (iterator.hasNext()) {
            value = iterator.next();
            return true;
        } else {
            // Cleared so that a later getRow fails instead of returning the last row.
            value = null;
            return false;
        }
    }

    @Override
    public IRow getRow() {
        checkCurrentRow();
        return value.getRow();
    }

    @Override
    public IRow getDetachedRow() {
        checkCurrentRow();
        return value.getDetachedRow();
    }

    @Override
    public void close() {
        Exception ex = null;
        // Every resource is closed even if an earlier one fails. Only the first failure is kept
        // and rethrown wrapped in SourceException; later ones are dropped.
        for (AutoCloseable closeable : closeables) {
            try {
                closeable.close();
            } catch (Exception e) {
                if (ex == null)
                    ex = e;
            }
        }
        if (ex != null)
            throw new SourceException("Error while closing one of closeables", ex);
    }

    @Override
    public ImmutableSet<SourceIdentifier> getPossibleSourceAliases() {
        return columnsInfo.getPossibleSourceAliases();
    }

    @Override
    public ImmutableList<ColumnSourceExpression> getColumns() {
        return columnsInfo.getColumns();
    }

    private void checkCurrentRow() {
        if (value == null)
            throw new SourceException(Messages.row_set_does_not_have_current_row());
    }
}
