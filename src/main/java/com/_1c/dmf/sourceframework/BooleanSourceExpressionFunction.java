/*
 * Adapts a source expression function with a nullable Boolean result into a row predicate.
 */
package com._1c.dmf.sourceframework;

import com._1c.dmf.internal.sourceframework.expression.ISourceExpressionFunction;
import com._1c.dmf.source.IRow;
import com.e1c.annotations.Nullable;

import java8.util.function.Predicate;

public abstract class BooleanSourceExpressionFunction implements Predicate<IRow>, ISourceExpressionFunction {

	@Override
	@Nullable
	public abstract Boolean apply(IRow externalRow);

	@Override
	public final boolean test(IRow t) {
		Boolean result = apply(t);
		// A null result counts as false, so for example a row whose result is null fails the test
		// just as FALSE does.
		return result == null ? false : result;
	}
}
