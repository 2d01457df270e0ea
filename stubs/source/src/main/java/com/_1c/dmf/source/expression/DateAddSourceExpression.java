package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import com.google.common.base.Preconditions;

import java.util.Objects;

import org.threeten.bp.temporal.ChronoField;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: a date plus a number of the given
 * part.
 */
public final class DateAddSourceExpression extends SourceExpression {

    private final ChronoField part;
    private final SourceExpression number;
    private final SourceExpression date;

    DateAddSourceExpression(ChronoField part, SourceExpression number, SourceExpression date) {
        this.part = Preconditions.checkNotNull(part, "part must not be null");
        this.number = Preconditions.checkNotNull(number, "number must not be null");
        this.date = Preconditions.checkNotNull(date, "date must not be null");
    }

    public ChronoField getPart() {
        return part;
    }

    public SourceExpression getNumber() {
        return number;
    }

    public SourceExpression getDate() {
        return date;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        DateAddSourceExpression other = (DateAddSourceExpression) obj;
        return part.equals(other.part) && number.equals(other.number) && date.equals(other.date);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), part, number, date);
    }
}
