/*
 * Returns a fresh random UUID on each call, ignoring the row, so repeated evaluations differ.
 */
package com._1c.dmf.internal.sourceframework.expression;

import com._1c.dmf.source.IRow;
import com.e1c.annotations.Nullable;

import java.util.UUID;

public class CreateUUIDSourceExpressionFunction implements ISourceExpressionFunction{

	@Override
	@Nullable
	public Object apply(IRow row) {
		return UUID.randomUUID();
	}
}
