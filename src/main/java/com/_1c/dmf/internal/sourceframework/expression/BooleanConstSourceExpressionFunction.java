/*
 * Boolean expression that ignores the row and always returns the value given to the constructor,
 * so it never yields null.
 */
package com._1c.dmf.internal.sourceframework.expression;

import com._1c.dmf.source.IRow;
import com._1c.dmf.sourceframework.BooleanSourceExpressionFunction;
import com.e1c.annotations.Nullable;

public class BooleanConstSourceExpressionFunction extends BooleanSourceExpressionFunction {

	private final boolean value;

	public BooleanConstSourceExpressionFunction(boolean value) {
		this.value = value;
	}

	@Override
	@Nullable
	public Boolean apply(IRow row) {
		return value;
	}

}
