package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.TableSource;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: left JOIN right ON condition.
 */
public final class JoinedTable extends TableSource {

    /**
     * The kinds of join.
     */
    public enum JoinType {
        INNER, LEFT, RIGHT, FULL
    }

    private final TableSource left;
    private final JoinType joinType;
    private final TableSource right;
    @Nullable
    private final SqlExpression condition;

    JoinedTable(TableSource left, JoinType joinType, TableSource right, @Nullable SqlExpression condition) {
        this.left = Preconditions.checkNotNull(left, "left must not be null");
        this.joinType = Preconditions.checkNotNull(joinType, "joinType must not be null");
        this.right = Preconditions.checkNotNull(right, "right must not be null");
        this.condition = condition;
    }

    public TableSource getLeft() {
        return left;
    }

    public JoinType getJoinType() {
        return joinType;
    }

    public TableSource getRight() {
        return right;
    }

    /**
     * @return the ON condition; null joins every pair of rows
     */
    @Nullable
    public SqlExpression getCondition() {
        return condition;
    }

    @Override
    protected Object[] parts() {
        return new Object[] { left, joinType, right, condition };
    }
}
