package com._1c.dmf.source;

import com._1c.dmf.source.expression.BooleanSourceExpression;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: a join of two sources on a
 * condition.
 */
public final class JoinedSources extends Source {

    private final JoinType type;
    private final Source left;
    private final Source right;
    private final BooleanSourceExpression condition;

    JoinedSources(JoinType type, Source left, Source right, BooleanSourceExpression condition) {
        this.type = Preconditions.checkNotNull(type, "type must not be null");
        this.left = Preconditions.checkNotNull(left, "left must not be null");
        this.right = Preconditions.checkNotNull(right, "right must not be null");
        this.condition = Preconditions.checkNotNull(condition, "condition must not be null");
    }

    public JoinType getType() {
        return type;
    }

    public Source getLeft() {
        return left;
    }

    public Source getRight() {
        return right;
    }

    public BooleanSourceExpression getCondition() {
        return condition;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        JoinedSources other = (JoinedSources) obj;
        return type.equals(other.type)
                && left.equals(other.left)
                && right.equals(other.right)
                && condition.equals(other.condition);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), type, left, right, condition);
    }

    /**
     * The kind of join.
     */
    public enum JoinType {
        INNER, LEFT, RIGHT, FULL
    }
}
