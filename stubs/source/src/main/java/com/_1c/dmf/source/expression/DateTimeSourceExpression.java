package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: a date-time built from its seven
 * components.
 */
public final class DateTimeSourceExpression extends SourceExpression {

    private final SourceExpression yearExpression;
    private final SourceExpression monthExpression;
    private final SourceExpression dayExpression;
    private final SourceExpression hoursExpression;
    private final SourceExpression minutesExpression;
    private final SourceExpression secondsExpression;
    private final SourceExpression nanosExpression;

    DateTimeSourceExpression(SourceExpression yearExpression,
            SourceExpression monthExpression,
            SourceExpression dayExpression,
            SourceExpression hoursExpression,
            SourceExpression minutesExpression,
            SourceExpression secondsExpression,
            SourceExpression nanosExpression) {
        this.yearExpression = Preconditions.checkNotNull(yearExpression, "yearExpression must not be null");
        this.monthExpression = Preconditions.checkNotNull(monthExpression, "monthExpression must not be null");
        this.dayExpression = Preconditions.checkNotNull(dayExpression, "dayExpression must not be null");
        this.hoursExpression = Preconditions.checkNotNull(hoursExpression, "hoursExpression must not be null");
        this.minutesExpression = Preconditions.checkNotNull(minutesExpression, "minutesExpression must not be null");
        this.secondsExpression = Preconditions.checkNotNull(secondsExpression, "secondsExpression must not be null");
        this.nanosExpression = Preconditions.checkNotNull(nanosExpression, "nanosExpression must not be null");
    }

    public SourceExpression getYearExpression() {
        return yearExpression;
    }

    public SourceExpression getMonthExpression() {
        return monthExpression;
    }

    public SourceExpression getDayExpression() {
        return dayExpression;
    }

    public SourceExpression getHoursExpression() {
        return hoursExpression;
    }

    public SourceExpression getMinutesExpression() {
        return minutesExpression;
    }

    public SourceExpression getSecondsExpression() {
        return secondsExpression;
    }

    public SourceExpression getNanosExpression() {
        return nanosExpression;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        DateTimeSourceExpression other = (DateTimeSourceExpression) obj;
        return yearExpression.equals(other.yearExpression)
                && monthExpression.equals(other.monthExpression)
                && dayExpression.equals(other.dayExpression)
                && hoursExpression.equals(other.hoursExpression)
                && minutesExpression.equals(other.minutesExpression)
                && secondsExpression.equals(other.secondsExpression)
                && nanosExpression.equals(other.nanosExpression);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), yearExpression, monthExpression, dayExpression, hoursExpression,
                minutesExpression, secondsExpression, nanosExpression);
    }
}
