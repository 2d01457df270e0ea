/*
 * Applies a time zone named by the right operand to a date-time from the left: a local date-time
 * is placed in that zone, and a zoned one is converted to the local wall time of that zone.
 */
package com._1c.dmf.internal.sourceframework.expression;

import com._1c.dmf.source.SourceInvalidTimeZoneException;
import com._1c.dmf.sqlframework.IMessagesList;

import org.threeten.bp.DateTimeException;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;

public class AtTimeZoneSourceExpressionFunction extends BinarySourceExpressionFunction {

	public AtTimeZoneSourceExpressionFunction(ISourceExpressionFunction dateTime, ISourceExpressionFunction timeZone) {
		super(dateTime, timeZone);
	}

	@Override
	protected Object apply(Object leftResult, Object rightResult) {
		final ZoneId zone;
		try {
			// The right operand must be a String zone id; an id that ZoneId rejects is rethrown as
			// SourceInvalidTimeZoneException.
			zone = ZoneId.of((String)rightResult);
		}
		catch (DateTimeException e) {
			throw new SourceInvalidTimeZoneException(IMessagesList.Messages.invalid_timezone_exception(), e);
		}

		if (leftResult instanceof LocalDateTime) {
			return ((LocalDateTime)leftResult).atZone(zone);
		}
		else if (leftResult instanceof ZonedDateTime) {
			Instant instant = ((ZonedDateTime)leftResult).toInstant();
			return LocalDateTime.ofInstant(instant, zone);
		}
		else {
			throw new UnsupportedOperationException();
		}
	}
}
