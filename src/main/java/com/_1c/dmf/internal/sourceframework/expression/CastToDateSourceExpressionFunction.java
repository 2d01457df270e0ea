/*
 * Casts to a date: a LocalDate is returned unchanged, a LocalDateTime loses its time part, and any
 * other type throws IllegalArgumentException.
 */
package com._1c.dmf.internal.sourceframework.expression;

import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;

public class CastToDateSourceExpressionFunction extends UnarySourceExpressionFunction {

	public CastToDateSourceExpressionFunction(ISourceExpressionFunction operandFunction) {
		super(operandFunction);
	}

	@Override
	protected Object applyUnary(Object operandResult) {
		if (operandResult instanceof LocalDate) {
			return operandResult;
		}
		if (operandResult instanceof LocalDateTime) {
			return ((LocalDateTime)operandResult).toLocalDate();
		}

		throw new IllegalArgumentException();
	}

}
