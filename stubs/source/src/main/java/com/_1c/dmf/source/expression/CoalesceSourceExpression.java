package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: an expression, or a second one
 * where the first is null.
 */
public final class CoalesceSourceExpression extends SourceExpression {

    private final SourceExpression expression;
    private final SourceExpression ifNullExpression;

    CoalesceSourceExpression(SourceExpression expression, SourceExpression ifNullExpression) {
        this.expression = Preconditions.checkNotNull(expression, "expression must not be null");
        this.ifNullExpression = Preconditions.checkNotNull(ifNullExpression, "ifNullExpression must not be null");
    }

    public SourceExpression getExpression() {
        return expression;
    }

    public SourceExpression getIfNullExpression() {
        return ifNullExpression;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        CoalesceSourceExpression other = (CoalesceSourceExpression) obj;
        return expression.equals(other.expression) && ifNullExpression.equals(other.ifNullExpression);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), expression, ifNullExpression);
    }
}
