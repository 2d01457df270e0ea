package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import com.google.common.base.Preconditions;

import java.util.Objects;

import org.threeten.bp.temporal.ChronoField;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: a part (year, month, ...) of a
 * date or time.
 */
public final class DateTimePartSourceExpression extends SourceExpression {

    private final SourceExpression operand;
    private final ChronoField part;

    DateTimePartSourceExpression(SourceExpression operand, ChronoField part) {
        this.operand = Preconditions.checkNotNull(operand, "operand must not be null");
        this.part = Preconditions.checkNotNull(part, "part must not be null");
    }

    public SourceExpression getOperand() {
        return operand;
    }

    public ChronoField getPart() {
        return part;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        DateTimePartSourceExpression other = (DateTimePartSourceExpression) obj;
        return operand.equals(other.operand) && part.equals(other.part);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), operand, part);
    }
}
