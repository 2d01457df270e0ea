/*
 * Holds named temporary tables of rows and closes them together. createRowStorage registers each
 * new table both by position in a shared list and by name; each RowStorage starts as an in-memory
 * list and switches to a serialized MixedStorage once it grows past a limit, writing the new
 * collection back into its own slot. close walks that list, so it reaches whatever collection each
 * table uses at that moment.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.common.collect.MixedStorage;
import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.SourceException;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.sourceframework.ITemporaryTableStorage;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class TemporaryTableStorage implements ITemporaryTableStorage {
    /**
     * Shared with every RowStorage; slot order is creation order.
     */
    private final List<Collection<IRow>> temporaryTables = Lists.newArrayList();
    /**
     * Registering the same name twice replaces the lookup entry, but both tables stay in the list
     * and are both closed.
     */
    private final Map<SourceIdentifier, IRowStorage> temporaryTablesById = Maps.newHashMap();

    public interface IRowStorage extends ISourceEngine {
        void add(IRow row);
        IRowSet getRowSet();
        default IRowSet getRowSet(IRow externalRow) {
            return getRowSet();
        }
    }

    public IRowStorage createRowStorage(SourceIdentifier tableName) {
        // The index is the list size before the add, which is exactly the slot the next line
        // fills.
        RowStorage rowStorage = new RowStorage(temporaryTables, temporaryTables.size());
        temporaryTables.add(rowStorage.storage);
        temporaryTablesById.put(tableName, rowStorage);
        return rowStorage;
    }

    public IRowStorage getById(SourceIdentifier tableName) {
        // Returns null for a name that was never registered.
        return temporaryTablesById.get(tableName);
    }

    @Override
    public void close() {
        // Every table is attempted; if several fail, only the last exception is rethrown.
        Exception exception = null;
        for (Collection<IRow> temporaryTable : temporaryTables) {
            // A plain ArrayList is not AutoCloseable, so tables still held in memory are skipped
            // here.
            if (temporaryTable instanceof AutoCloseable) {
                try {
                    ((AutoCloseable)temporaryTable).close();
                } catch (Exception e) {
                    exception = e;
                }
            }
        }
        if (exception != null) {
            throw new SourceException("An error occurred while closing temporary storage", exception);
        }
    }

    private static final class RowStorage implements IRowStorage {
        private static final int MAX_IN_MEMORY_ROWS = 10000;
        private final List<Collection<IRow>> temporaryTables;
        private final int tableIdx;
        private boolean isList;
        private Collection<IRow> storage;

        private RowStorage(List<Collection<IRow>> temporaryTables, int tableIdx) {
            Preconditions.checkNotNull(temporaryTables, "temporaryTables must not be null");

            this.temporaryTables = temporaryTables;
            this.tableIdx = tableIdx;
            this.isList = true;
            storage = Lists.newArrayList();
        }

        public void add(IRow row) {
            // Past the in-memory limit, rows move to a serialized storage
            if (isList && storage.size() > MAX_IN_MEMORY_ROWS) {
                MixedStorage<IRow> serializedStorage = new MixedStorage<>(new DataSerializer());
                serializedStorage.addAll(storage);
                storage = serializedStorage;
                // Writing back into the shared slot lets close reach the serialized collection
                // instead of the discarded list.
                temporaryTables.set(tableIdx, storage);
                this.isList = false;
            }
            storage.add(row);
        }

        public IRowSet getRowSet() {
            // Iterates whichever collection the table uses now, in-memory or serialized.
            return new JoinedRowSet.RowSetFromIterator(storage.iterator());
        }
    }
}
