/*
 * Counts the whole units between a start and an end value, the unit being the base unit of the
 * given ChronoField.
 */
package com._1c.dmf.internal.sourceframework.expression;

import org.threeten.bp.LocalDate;
import org.threeten.bp.temporal.ChronoField;
import org.threeten.bp.temporal.Temporal;
import org.threeten.bp.temporal.TemporalUnit;

public final class DateDiffSourceExpressionFunction extends BinarySourceExpressionFunction {

	private final TemporalUnit unit;

	public DateDiffSourceExpressionFunction(ChronoField part, 
											ISourceExpressionFunction startDate, 
											ISourceExpressionFunction endDate) {
		super(startDate, endDate);
		this.unit  = part.getBaseUnit();
	}

	@SuppressWarnings("unchecked") // temporal must be unit-compatible
	@Override
	protected Object apply(Object leftResult, Object rightResult) {
		
		Temporal start = (Temporal)leftResult;
		Temporal end = (Temporal)rightResult;
		// A LocalDate has no time fields, so for hour, minute or second units it is lifted to
		// midnight first; otherwise between would throw.
		if (unit.isTimeBased()) {
			if (start instanceof LocalDate) {
				start = ((LocalDate)start).atStartOfDay();
			}
			if (end instanceof LocalDate) {
				end = ((LocalDate)end).atStartOfDay();
			}
		}
		// The result is a long, negative when the end precedes the start.
		return unit.between(start, end);
	}
}
