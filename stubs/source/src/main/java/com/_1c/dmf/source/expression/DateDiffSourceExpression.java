package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import com.google.common.base.Preconditions;

import java.util.Objects;

import org.threeten.bp.temporal.ChronoField;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: the difference of two dates in
 * the given part.
 */
public final class DateDiffSourceExpression extends SourceExpression {

    private final ChronoField part;
    private final SourceExpression startDate;
    private final SourceExpression endDate;

    DateDiffSourceExpression(ChronoField part, SourceExpression startDate, SourceExpression endDate) {
        this.part = Preconditions.checkNotNull(part, "part must not be null");
        this.startDate = Preconditions.checkNotNull(startDate, "startDate must not be null");
        this.endDate = Preconditions.checkNotNull(endDate, "endDate must not be null");
    }

    public ChronoField getPart() {
        return part;
    }

    public SourceExpression getStartDate() {
        return startDate;
    }

    public SourceExpression getEndDate() {
        return endDate;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        DateDiffSourceExpression other = (DateDiffSourceExpression) obj;
        return part.equals(other.part) && startDate.equals(other.startDate) && endDate.equals(other.endDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), part, startDate, endDate);
    }
}
