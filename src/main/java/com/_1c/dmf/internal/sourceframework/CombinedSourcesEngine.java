/*
 * Joins the rows of two source engines under one alias, first all rows of the first engine, then
 * all rows of the second, without removing duplicates. Each getRowSet call opens a row set from
 * both engines with the same external row. It wraps them in a CombinedRowSet and adds the external
 * row through RowSetWithExternal. The combined set exposes every current row through one
 * ResetAliasRow that reports the combined alias. Column names come from the first set and must
 * match the second set's names by position.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.SourceException;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com._1c.dmf.source.expression.SourceExpressions;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

/**
 * Returns rows of the first source engine followed by rows of the second one under a single alias.
 */
public class CombinedSourcesEngine implements ISourceEngine {

    private final SourceIdentifier alias;
    private final ISourceEngine sourceEngine1;
    private final ISourceEngine sourceEngine2;

    public CombinedSourcesEngine(SourceIdentifier alias, ISourceEngine sourceEngine1, ISourceEngine sourceEngine2) {
        Preconditions.checkNotNull(alias, "alias must not be null");
        Preconditions.checkNotNull(sourceEngine1, "sourceEngine1 must not be null");
        Preconditions.checkNotNull(sourceEngine2, "sourceEngine2 must not be null");
        this.alias = alias;
        this.sourceEngine1 = sourceEngine1;
        this.sourceEngine2 = sourceEngine2;
    }

    @Override
    public IRowSet getRowSet(@Nullable IRow externalRow) {
        // Both inner row sets are opened here, before any row is read, so both engines start their
        // work up front.
        return RowSetWithExternal.create(new CombinedRowSet(alias, sourceEngine1.getRowSet(externalRow), sourceEngine2.getRowSet(externalRow)), externalRow);
    }

    private static class CombinedRowSet implements IRowSet {

        private final ImmutableSet<SourceIdentifier> aliasSet;
        private final IRowSet rowSet1;
        private final IRowSet rowSet2;
        /**
         * One mutable row object is reused for every row; a caller that keeps a row past next must
         * take getDetachedRow.
         */
        private final ResetAliasRow row;
        private final ImmutableList<ColumnSourceExpression> columns;
        /**
         * Turns false once the first set runs out and never turns back, so rowSet1.next is not
         * called again after it returned false.
         */
        private boolean onFirstRowSet;

        private CombinedRowSet(SourceIdentifier alias, IRowSet rowSet1, IRowSet rowSet2) {
            Preconditions.checkNotNull(rowSet1, "rowSet1 must not be null");
            Preconditions.checkNotNull(rowSet2, "rowSet2 must not be null");
            this.aliasSet = ImmutableSet.of(alias);
            this.rowSet1 = rowSet1;
            this.rowSet2 = rowSet2;
            // The row gets a name-to-position map built from the first set's column names, so rows
            // from the second set are read by the same positions.
            this.row = new ResetAliasRow(alias, ProjectionSourceEngine.buildColumnsMap(StreamSupport.stream(rowSet1.getColumns())
                    .map(ColumnSourceExpression::getColumnName).collect(Collectors.toList())), this);
            this.onFirstRowSet = true;
            // A row set read from an empty iterator knows no columns (an empty temporary table
            // behind the column layout of the first set); having no rows, it needs no check.
            if (!rowSet2.getColumns().isEmpty()) {
                checkColumns(rowSet1.getColumns(), rowSet2.getColumns());
            }
            // With first-set columns x.a and x.b and alias u, the exposed columns are u.a and u.b.
            this.columns = ImmutableList.copyOf(StreamSupport.stream(rowSet1.getColumns())
                    .map(ColumnSourceExpression::getColumnName)
                    .map(name -> SourceExpressions.column(alias, name))
                    .collect(Collectors.toList()));
        }

        @Override
        public IRow getRow() {
            return row;
        }

        @Override
        public IRow getDetachedRow() {
            return row.detach();
        }

        @Override
        public boolean next() {
            if (onFirstRowSet) {
                if (rowSet1.next()) {
                    row.setRealRow(rowSet1.getRow());
                    return true;
                } else {
                    onFirstRowSet = false;
                }
            }
            if (rowSet2.next()) {
                row.setRealRow(rowSet2.getRow());
                return true;
            }
            // Clears the current row at the end so getRow no longer shows the last real row.
            row.setRealRow(null);
            return false;
        }

        @Override
        public void close() {
            // finally closes the second set even when closing the first throws. If both throw, the
            // second exception is the one that propagates.
            try {
                rowSet1.close();
            } finally {
                rowSet2.close();
            }
        }

        /**
         * Compares only names and count, not aliases: [x.a, x.b] against [y.a, y.c] fails at
         * position 1 with b != c, while [x.a] against [y.a] passes.
         */
        private static void checkColumns(ImmutableList<ColumnSourceExpression> lhs, ImmutableList<ColumnSourceExpression> rhs) {
            if (lhs.size() != rhs.size()) {
                throw new SourceException(String.format("Can't perform union on columns %s and %s: size differs %d != %d", lhs, rhs, lhs.size(), rhs.size()));
            }
            for (int i = 0; i < lhs.size(); i++) {
                if (!lhs.get(i).getColumnName().equals(rhs.get(i).getColumnName())) {
                    throw new SourceException(String.format("Can't perform union on columns %s and %s: " +
                            "position %d differs %s != %s", lhs, rhs, i, lhs.get(i).getColumnName(), rhs.get(i).getColumnName()));
                }
            }
        }

        @Override
        public ImmutableSet<SourceIdentifier> getPossibleSourceAliases() {
            return aliasSet;
        }

        @Override
        public ImmutableList<ColumnSourceExpression> getColumns() {
            return columns;
        }
    }
}
