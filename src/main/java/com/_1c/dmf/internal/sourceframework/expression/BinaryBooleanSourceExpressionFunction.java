package com._1c.dmf.internal.sourceframework.expression;

import com._1c.dmf.source.IRow;
import com._1c.dmf.sourceframework.BooleanSourceExpressionFunction;
import com.e1c.annotations.Nullable;

/**
 * Логические операторы AND и OR по правилам трёхзначной логики SQL.
 *
 * Если значение левой или правой функции равно priorityValue (FALSE для AND, TRUE для OR),
 * результатом является priorityValue, правая функция при этом вычисляется только при необходимости.
 * Если оба значения не null, результатом является значение, противоположное priorityValue.
 * В остальных случаях результатом является null.
 */
public final class BinaryBooleanSourceExpressionFunction extends BooleanSourceExpressionFunction {

	private final BooleanSourceExpressionFunction leftFunction;
	private final BooleanSourceExpressionFunction rightFunction;
	private final Boolean priorityValue;

	public static BinaryBooleanSourceExpressionFunction andFunction(BooleanSourceExpressionFunction leftFunction, BooleanSourceExpressionFunction rightFunction) {
		return new BinaryBooleanSourceExpressionFunction(leftFunction, rightFunction, Boolean.FALSE);
	}

	public static BinaryBooleanSourceExpressionFunction orFunction(BooleanSourceExpressionFunction leftFunction, BooleanSourceExpressionFunction rightFunction) {
		return new BinaryBooleanSourceExpressionFunction(leftFunction, rightFunction, Boolean.TRUE);
	}

	private BinaryBooleanSourceExpressionFunction(BooleanSourceExpressionFunction leftFunction, BooleanSourceExpressionFunction rightFunction, Boolean priorityValue) {
		this.leftFunction = leftFunction;
		this.rightFunction = rightFunction;
		this.priorityValue = priorityValue;
	}

	@Override
	@Nullable
	public Boolean apply(IRow row) {
		Boolean leftResult = leftFunction.apply(row);

		final Boolean rightResult;

		// A left result equal to the priority value decides the outcome without evaluating the
		// right function.
		if (priorityValue.equals(leftResult)) {
			return priorityValue;
		}

		if (priorityValue.equals(rightResult = rightFunction.apply(row))) {
			return priorityValue;
		}

		// Both sides are known and neither is the priority value, so the result is its opposite,
		// e.g. TRUE AND TRUE is TRUE.
		if (leftResult != null && rightResult != null) {
			return !priorityValue;
		}

		// One side is null and the other is not the priority value, so the result is unknown, e.g.
		// TRUE AND null.
		return null;
	}
}
