package com._1c.dmf.source.expression;

import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceExpression;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: operand IN (sub-source).
 */
public final class InSubSourceSourceExpression extends BooleanSourceExpression {

    private final SourceExpression operand;
    private final Source subSource;

    InSubSourceSourceExpression(SourceExpression operand, Source subSource) {
        this.operand = Preconditions.checkNotNull(operand, "operand must not be null");
        this.subSource = Preconditions.checkNotNull(subSource, "subSource must not be null");
    }

    public SourceExpression getOperand() {
        return operand;
    }

    public Source getSubSource() {
        return subSource;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        InSubSourceSourceExpression other = (InSubSourceSourceExpression) obj;
        return operand.equals(other.operand) && subSource.equals(other.subSource);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), operand, subSource);
    }
}
