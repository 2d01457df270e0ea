package com._1c.dmf.sql.types.dbeng;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.threeten.bp.LocalTime;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: DBENG8 keeps a time as the decimal
 * number HHmmss.fraction of a second; this converts to and from it.
 */
public final class TimeDbEngType {

    private static final BigDecimal NANOS_PER_SECOND = BigDecimal.valueOf(1_000_000_000L);

    private TimeDbEngType() {
    }

    /**
     * @param scale
     *            digits kept of the fraction of a second (the rest is cut off)
     */
    public static BigDecimal toBigDecimal(LocalTime time, int scale) {
        BigDecimal seconds = BigDecimal.valueOf(time.getHour() * 10000L + time.getMinute() * 100L + time.getSecond());
        return seconds.add(BigDecimal.valueOf(time.getNano()).divide(NANOS_PER_SECOND)).setScale(scale,
                RoundingMode.DOWN);
    }

    public static LocalTime toLocalTime(BigDecimal value) {
        long seconds = value.setScale(0, RoundingMode.DOWN).longValueExact();
        int nanos = value.subtract(BigDecimal.valueOf(seconds)).multiply(NANOS_PER_SECOND).intValue();
        return LocalTime.of((int) (seconds / 10000), (int) (seconds / 100 % 100), (int) (seconds % 100), nanos);
    }
}
