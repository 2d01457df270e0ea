/*
 * Contract for expression nodes: evaluate against one row, possibly returning null.
 */
package com._1c.dmf.internal.sourceframework.expression;

import com._1c.dmf.source.IRow;
import com.e1c.annotations.Nullable;

public interface ISourceExpressionFunction {

	@Nullable
	Object apply(IRow row);
}
