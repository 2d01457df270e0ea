/*
 * Casts to a date-time: a LocalDateTime is returned unchanged, a LocalDate gets the time 00:00,
 * and any other type throws IllegalArgumentException.
 */
package com._1c.dmf.internal.sourceframework.expression;

import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.LocalTime;

public class CastToDateTimeSourceExpressionFunction extends UnarySourceExpressionFunction {

	public CastToDateTimeSourceExpressionFunction(ISourceExpressionFunction operandFunction) {
		super(operandFunction);
	}

	@Override
	protected Object applyUnary(Object operandResult) {
		if (operandResult instanceof LocalDateTime) {
			return operandResult;
		}
		if (operandResult instanceof LocalDate) {
			return LocalDateTime.of((LocalDate)operandResult, LocalTime.MIDNIGHT);
		}

		throw new IllegalArgumentException();
	}

}
