/*
 * Adds an amount to a date or time value, with the left operand as the amount and the unit taken
 * as the base unit of the given ChronoField, so DAY_OF_MONTH adds days.
 */
package com._1c.dmf.internal.sourceframework.expression;

import org.threeten.bp.temporal.ChronoField;
import org.threeten.bp.temporal.Temporal;
import org.threeten.bp.temporal.TemporalUnit;

public class DateAddSourceExpressionFunction extends BinarySourceExpressionFunction {

	private final TemporalUnit unit;

	public DateAddSourceExpressionFunction(ChronoField part, ISourceExpressionFunction number, ISourceExpressionFunction date) {
		super(number, date);
		this.unit  = part.getBaseUnit();
	}

	@SuppressWarnings("unchecked") // temporal must be unit-compatible
	@Override
	protected Object apply(Object leftResult, Object rightResult) {
		
		Number number = (Number)leftResult;
		Temporal date = (Temporal)rightResult;
		
		// The amount is truncated to long, so 2.7 adds 2; a unit the temporal does not support
		// makes plus throw.
		return  date.plus(number.longValue(), unit);
	}

}
