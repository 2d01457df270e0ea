/*
 * Truncates a LocalDateTime to midnight of its day, keeping it a LocalDateTime; any other operand
 * type fails the cast.
 */
package com._1c.dmf.internal.sourceframework.expression;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.temporal.ChronoUnit;

public class DateSourceExpressionFunction extends UnarySourceExpressionFunction {

	public DateSourceExpressionFunction(ISourceExpressionFunction operandFunction) {
		super(operandFunction);
	}

	@Override
	protected Object applyUnary(Object operandResult) {
		return ((LocalDateTime) operandResult).truncatedTo(ChronoUnit.DAYS);
	}
}
