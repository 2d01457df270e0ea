/*
 * Returns the same fixed value, possibly null, for every row, ignoring the row's contents.
 */
package com._1c.dmf.internal.sourceframework.expression;

import com._1c.dmf.source.IRow;
import com.e1c.annotations.Nullable;

public class ConstSourceExpressionFunction  implements ISourceExpressionFunction {

	private final Object value;
	
	public ConstSourceExpressionFunction(@Nullable Object value) {
		this.value = value;
	}

	@Override
	@Nullable
	public Object apply(IRow row) {
		return value;
	}

}
