package com._1c.dmf.sql;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: what a SELECT reads from (a table, a
 * sub-query, a join or no table at all); columns refer to it through
 * {@link com._1c.dmf.sql.expressions.SqlExpressions#column(TableSource, SqlIdentifier)}.
 * <p>
 * Besides its value, a table source has an origin: the table source it was first built as. A copy
 * made while the tree is rebuilt keeps the origin of what it copies, so that a column that still refers
 * to the original finds the copy in the rebuilt FROM clause, even where two table sources are equal
 * (a table joined with itself). The origin takes no part in equality.
 */
public abstract class TableSource extends SqlNode {

    private TableSource origin = this;

    public final TableSource getOrigin() {
        return origin;
    }

    /**
     * Marks a table source just built from the parts of another as a copy of it; a table source that
     * is already a copy of some other one is left as it is.
     */
    public final void setOrigin(TableSource original) {
        if (origin == this && original != this) {
            origin = original.origin;
        }
    }
}
