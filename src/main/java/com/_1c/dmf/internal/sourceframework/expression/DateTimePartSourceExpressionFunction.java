/*
 * Extracts one ChronoField from a date-time, date or time value. For INSTANT_SECONDS it instead
 * computes seconds since the epoch in UTC as a BigDecimal, keeping the nanosecond fraction;
 * ordinary fields come back as the int from get.
 */
package com._1c.dmf.internal.sourceframework.expression;

import com.e1c.g5rt.utils.common.BigDecimalUtil;

import java.math.BigDecimal;

import org.threeten.bp.Duration;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.LocalTime;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.temporal.ChronoField;

public class DateTimePartSourceExpressionFunction extends UnarySourceExpressionFunction {

	/**
	 * One second in nanoseconds, the divisor that turns a nano-of-second into a decimal fraction.
	 */
	static final BigDecimal NANOS_PER_SECOND = BigDecimal.valueOf(Duration.ofSeconds(1).toNanos());

	private final ChronoField part;

	public DateTimePartSourceExpressionFunction(ISourceExpressionFunction operandFunction, ChronoField part) {
		super(operandFunction);
		this.part = part;
	}

	@Override
	protected Object applyUnary(Object operandResult) {
		if(operandResult instanceof LocalDateTime) {
			LocalDateTime dateTime = (LocalDateTime) operandResult;
			if (part == ChronoField.INSTANT_SECONDS) {
				return getEpochSecond(dateTime);
			}
			return dateTime.get(part);
		}
		else if (operandResult instanceof LocalDate) {
			LocalDate date = (LocalDate) operandResult;
			if(part == ChronoField.INSTANT_SECONDS) {
				// A date alone counts from midnight, so the day after the epoch gives 86400.
				return getEpochSecond(LocalDateTime.of(date, LocalTime.of(0, 0)));
			}
			return date.get(part);
		}
		else if (operandResult instanceof LocalTime) {
			LocalTime time = (LocalTime) operandResult;
			// Time values have no INSTANT_SECONDS field, so asking for that part throws from get.
			return time.get(part);
		}
		throw new UnsupportedOperationException();
	}

	private BigDecimal getEpochSecond(LocalDateTime dateTime) {
		BigDecimal result = BigDecimal.valueOf(dateTime.toEpochSecond(ZoneOffset.UTC));
		// A nano part of 500000000 adds exactly 0.5; whole seconds skip the division.
		if (dateTime.getNano() > 0) {
			// exact division: the fraction of a second always terminates
			result = result.add(new BigDecimal(dateTime.getNano()).divide(NANOS_PER_SECOND));
		}
		return BigDecimalUtil.normalize(result);
	}
}
