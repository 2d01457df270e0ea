/*
 * Converts an operand's value to a time of day: a LocalTime passes through unchanged and a
 * LocalDateTime loses its date part.
 */
package com._1c.dmf.internal.sourceframework.expression;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.LocalTime;

public class CastToTimeSourceExpressionFunction extends UnarySourceExpressionFunction {

	public CastToTimeSourceExpressionFunction(ISourceExpressionFunction operandFunction) {
		super(operandFunction);
	}

	@Override
	protected Object applyUnary(Object operandResult) {
		if(operandResult instanceof LocalTime) {
			return operandResult;
		}
		if(operandResult instanceof LocalDateTime) {
			return ((LocalDateTime) operandResult).toLocalTime();
		}
		// Any other type, including a LocalDate, is rejected.
		throw new IllegalArgumentException();
	}
}
