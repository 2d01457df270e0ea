/*
 * Base for operators on two sub-expressions that yield null when either operand is null;
 * subclasses implement only the two-argument apply, which receives non-null values.
 */
package com._1c.dmf.internal.sourceframework.expression;

import com._1c.dmf.source.IRow;
import com.e1c.annotations.Nullable;

public abstract class BinarySourceExpressionFunction implements ISourceExpressionFunction {

	private final ISourceExpressionFunction leftFunction;
	private final ISourceExpressionFunction rightFunction;

	protected BinarySourceExpressionFunction(ISourceExpressionFunction leftFunction, ISourceExpressionFunction rightFunction) {
		this.leftFunction = leftFunction;
		this.rightFunction = rightFunction;
	}

	@Override
	@Nullable
	public Object apply(IRow row) {

		Object leftResult = leftFunction.apply(row);
		if (leftResult == null) {
			return null;
		}

		// Evaluated only after the left side has proved non-null, so a null left value never runs
		// the right function.
		Object rightResult = rightFunction.apply(row);
		if (rightResult == null) {
			return null;
		}

		return apply(leftResult, rightResult);
	}

	protected abstract Object apply(Object leftResult, Object rightResult);
}
