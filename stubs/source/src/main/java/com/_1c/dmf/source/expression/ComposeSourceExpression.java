package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import com.google.common.base.Preconditions;

import java.util.Objects;

import java8.util.function.Function;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: a Java function applied to the
 * value of one operand.
 */
public final class ComposeSourceExpression extends SourceExpression {

    private final SourceExpression operand;
    private final Function<Object, Object> function;
    private final Class<?> resultClass;

    ComposeSourceExpression(SourceExpression operand, Function<Object, Object> function, Class<?> resultClass) {
        this.operand = Preconditions.checkNotNull(operand, "operand must not be null");
        this.function = Preconditions.checkNotNull(function, "function must not be null");
        this.resultClass = Preconditions.checkNotNull(resultClass, "resultClass must not be null");
    }

    public SourceExpression getOperand() {
        return operand;
    }

    public Function<Object, Object> getFunction() {
        return function;
    }

    public Class<?> getResultClass() {
        return resultClass;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        ComposeSourceExpression other = (ComposeSourceExpression) obj;
        return operand.equals(other.operand)
                && function.equals(other.function)
                && resultClass.equals(other.resultClass);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), operand, function, resultClass);
    }
}
