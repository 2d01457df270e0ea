package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: a date-time moved into a time
 * zone.
 */
public final class AtTimeZoneSourceExpression extends SourceExpression {

    private final SourceExpression dateTime;
    private final SourceExpression timeZone;

    AtTimeZoneSourceExpression(SourceExpression dateTime, SourceExpression timeZone) {
        this.dateTime = Preconditions.checkNotNull(dateTime, "dateTime must not be null");
        this.timeZone = Preconditions.checkNotNull(timeZone, "timeZone must not be null");
    }

    public SourceExpression getDateTime() {
        return dateTime;
    }

    public SourceExpression getTimeZone() {
        return timeZone;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        AtTimeZoneSourceExpression other = (AtTimeZoneSourceExpression) obj;
        return dateTime.equals(other.dateTime) && timeZone.equals(other.timeZone);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), dateTime, timeZone);
    }
}
