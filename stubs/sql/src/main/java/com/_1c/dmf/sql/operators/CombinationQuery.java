package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlQuery;
import com.google.common.base.Preconditions;

import java.util.List;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: left UNION [ALL] right; its columns
 * are named as those of the left query.
 */
public final class CombinationQuery extends SqlQuery {

    private final SqlQuery left;
    private final SqlQuery right;
    private final boolean all;

    /**
     * Made by {@link SqlQuery#union(SqlQuery)} and {@link SqlQuery#unionAll(SqlQuery)}.
     */
    public CombinationQuery(SqlQuery left, SqlQuery right, boolean all) {
        this.left = Preconditions.checkNotNull(left, "left must not be null");
        this.right = Preconditions.checkNotNull(right, "right must not be null");
        this.all = all;
    }

    public SqlQuery getLeft() {
        return left;
    }

    public SqlQuery getRight() {
        return right;
    }

    /**
     * @return true for UNION ALL, false for UNION
     */
    public boolean isAll() {
        return all;
    }

    @Override
    public List<SqlIdentifier> getColumns() {
        return left.getColumns();
    }

    @Override
    protected Object[] parts() {
        return new Object[] { left, right, all };
    }
}
