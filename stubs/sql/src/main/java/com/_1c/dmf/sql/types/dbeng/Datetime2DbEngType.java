package com._1c.dmf.sql.types.dbeng;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: DBENG8 keeps a date and time as the
 * decimal number yyyyMMddHHmmss.fraction of a second; this converts to and from it.
 */
public final class Datetime2DbEngType {

    private static final BigDecimal DATE_SHIFT = BigDecimal.valueOf(1_000_000L);

    private Datetime2DbEngType() {
    }

    /**
     * @param scale
     *            digits kept of the fraction of a second (the rest is cut off)
     */
    public static BigDecimal toBigDecimal(LocalDateTime dateTime, int scale) {
        LocalDate date = dateTime.toLocalDate();
        BigDecimal days = BigDecimal.valueOf(date.getYear() * 10000L + date.getMonthValue() * 100L
                + date.getDayOfMonth());
        return days.multiply(DATE_SHIFT).add(TimeDbEngType.toBigDecimal(dateTime.toLocalTime(), scale))
                .setScale(scale, RoundingMode.DOWN);
    }

    public static LocalDateTime toLocalDateTime(BigDecimal value) {
        BigDecimal[] parts = value.divideAndRemainder(DATE_SHIFT);
        long days = parts[0].longValueExact();
        LocalDate date = LocalDate.of((int) (days / 10000), (int) (days / 100 % 100), (int) (days % 100));
        return LocalDateTime.of(date, TimeDbEngType.toLocalTime(parts[1]));
    }
}
