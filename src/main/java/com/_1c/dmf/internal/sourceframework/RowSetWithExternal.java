/*
 * Layers an external row over a row set so that every row read from it can also resolve columns
 * under the external row's aliases. Lookups for those aliases go to the external row, and all
 * others go to the base row. Positional reads and column lists come only from the base row.
 * Detached rows carry the external row with them, and their serializer writes an index for each
 * distinct external row plus the base row itself.
 */
package com._1c.dmf.internal.sourceframework;

import static com.google.common.base.Preconditions.checkNotNull;

import com._1c.dmf.common.collect.IDataInput;
import com._1c.dmf.common.collect.IDataOutput;
import com._1c.dmf.common.collect.IDataSerializer;
import com._1c.dmf.source.ICustomSerializableRow;
import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com.e1c.annotations.Nullable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.Serializable;
import java.util.IdentityHashMap;
import java.util.List;

public final class RowSetWithExternal implements IRowSet {

    private final IRow externalRow;
    private final IRowSet rowSet;
    /**
     * Union of both alias sets, built on first request and then reused.
     */
    private ImmutableSet<SourceIdentifier> possibleAliases;

    public static IRowSet create(IRowSet rowSet, @Nullable IRow externalRow) {
        // With no external row there is nothing to merge, so the base set is returned unwrapped.
        if (externalRow == null)
            return rowSet;
        return new RowSetWithExternal(externalRow, rowSet);
    }

    private RowSetWithExternal(IRow externalRow, IRowSet rowSet) {
        checkNotNull(externalRow, "externalRow must not be null");
        checkNotNull(rowSet, "rowSet must not be null");
        this.externalRow = externalRow;
        this.rowSet = rowSet;
        possibleAliases = null;
    }

    @Override
    public boolean next() {
        return rowSet.next();
    }

    @Override
    public IRow getRow() {
        // A new wrapper on each call, reading the external row from the enclosing set.
        return new RowWithExternal(rowSet.getRow());
    }

    @Override
    public IRow getDetachedRow() {
        // The detached form holds its own reference to the external row, since that static class
        // has no link to this set.
        return new DetachedRowWithExternal(externalRow, rowSet.getDetachedRow());
    }

    @Override
    public void close() {
        rowSet.close();
    }

    @Override
    public ImmutableSet<SourceIdentifier> getPossibleSourceAliases() {
        if (possibleAliases == null) {
            ImmutableSet.Builder<SourceIdentifier> possibleAliasesBuilder = ImmutableSet.builder();
            possibleAliasesBuilder.addAll(rowSet.getPossibleSourceAliases());
            // Base aliases are added first, and the builder drops duplicates.
            possibleAliasesBuilder.addAll(externalRow.getPossibleSourceAliases());
            possibleAliases = possibleAliasesBuilder.build();
        }
        return possibleAliases;
    }

    @Override
    public ImmutableList<ColumnSourceExpression> getColumns() {
        return rowSet.getColumns();
    }

    private class RowWithExternal implements IRow {

        private final IRow currentRow;

        private RowWithExternal(IRow currentRow) {
            checkNotNull(currentRow, "currentRow must not be null");
            this.currentRow = currentRow;
        }

        @Override
        public Object getObject(SourceIdentifier sourceAlias, SourceIdentifier columnName) {
            // An alias the external row declares always wins, even if the base row also has it.
            if (externalRow.getPossibleSourceAliases().contains(sourceAlias)) {
                return externalRow.getObject(sourceAlias, columnName);
            } else {
                return currentRow.getObject(sourceAlias, columnName);
            }
        }

        @Override
        public Object getObject(int columnIndex) {
            // Positional access ignores the external row entirely.
            return currentRow.getObject(columnIndex);
        }

        @Override
        public ImmutableSet<SourceIdentifier> getPossibleSourceAliases() {
            return RowSetWithExternal.this.getPossibleSourceAliases();
        }

        @Override
        public ImmutableList<ColumnSourceExpression> getColumns() {
            return currentRow.getColumns();
        }
    }

    private static final class DetachedRowWithExternal
        implements IRow, Serializable, ICustomSerializableRow {

        private final IRow externalRow;
        private final IRow currentRow;
        /**
         * Transient, so after Java deserialization it is null and is rebuilt on the next call.
         */
        private transient ImmutableSet<SourceIdentifier> possibleAliases;

        DetachedRowWithExternal(IRow externalRow, IRow currentRow) {
            checkNotNull(externalRow, "externalRow must not be null");
            checkNotNull(currentRow, "currentRow must not be null");
            possibleAliases = null;
            this.externalRow = externalRow;
            this.currentRow = currentRow;
        }

        @Override
        public Object getObject(SourceIdentifier sourceAlias, SourceIdentifier columnName) {
            if (externalRow.getPossibleSourceAliases().contains(sourceAlias)) {
                return externalRow.getObject(sourceAlias, columnName);
            } else {
                return currentRow.getObject(sourceAlias, columnName);
            }
        }

        @Override
        public Object getObject(int columnIndex) {
            return currentRow.getObject(columnIndex);
        }

        @Override
        public ImmutableSet<SourceIdentifier> getPossibleSourceAliases() {
            if (possibleAliases == null) {
                ImmutableSet.Builder<SourceIdentifier> possibleAliasesBuilder = ImmutableSet.builder();
                possibleAliasesBuilder.addAll(currentRow.getPossibleSourceAliases());
                possibleAliasesBuilder.addAll(externalRow.getPossibleSourceAliases());
                possibleAliases = possibleAliasesBuilder.build();
            }
            return possibleAliases;
        }

        @Override
        public ImmutableList<ColumnSourceExpression> getColumns() {
            return currentRow.getColumns();
        }

        @Override
        public IDataSerializer<IRow> getSerializer() {
            return new RowSerializer();
        }
    }

    /**
     * Serializes detached rows without writing their external row. Each distinct external row,
     * compared by identity, gets an index in the order it is first met, and only that index plus
     * the base row are written. deserialize resolves the index against the same in-memory list, so
     * it can only use indices this instance's serialize assigned.
     */
    private static final class RowSerializer implements IDataSerializer<IRow> {

        private final List<IRow> rows;
        private final IdentityHashMap<IRow, Integer> rowToId;

        private RowSerializer() {
            rows = Lists.newArrayList();
            rowToId = Maps.newIdentityHashMap();
        }

        /**
         * External rows A, A, B yield indices 0, 0, 1. Identity is used, so two equal but distinct
         * objects get separate indices.
         */
        private int getExternalRowIdx(IRow row) {
            Integer externalRowIdx;
            if ((externalRowIdx = rowToId.get(row)) == null) {
                externalRowIdx = rows.size();
                rowToId.put(row, externalRowIdx);
                rows.add(row);
            }
            return externalRowIdx;
        }

        @Override
        public void serialize(IDataOutput dataOutput, IRow value) throws IOException {
            // The cast means only DetachedRowWithExternal values are accepted.
            DetachedRowWithExternal detachedRowWithExternal = (DetachedRowWithExternal) value;
            dataOutput.writeInt(getExternalRowIdx(detachedRowWithExternal.externalRow));
            dataOutput.writeObject(detachedRowWithExternal.currentRow);
        }

        @Override
        public IRow deserialize(IDataInput dataInput) throws IOException {
            int externalRowIdx = dataInput.readInt();
            IRow row = (IRow) dataInput.readObject();
            // An index this instance has not yet assigned makes the list lookup throw.
            return new DetachedRowWithExternal(rows.get(externalRowIdx), row);
        }
    }
}
