package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: cast of an operand to a Java
 * class.
 */
public final class CastSourceExpression extends SourceExpression {

    private final SourceExpression operand;
    private final Class<?> classToCast;

    CastSourceExpression(SourceExpression operand, Class<?> classToCast) {
        this.operand = Preconditions.checkNotNull(operand, "operand must not be null");
        this.classToCast = Preconditions.checkNotNull(classToCast, "classToCast must not be null");
    }

    public SourceExpression getOperand() {
        return operand;
    }

    public Class<?> getClassToCast() {
        return classToCast;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        CastSourceExpression other = (CastSourceExpression) obj;
        return operand.equals(other.operand) && classToCast.equals(other.classToCast);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), operand, classToCast);
    }
}
