/*
 * Calls a caller-supplied function on an argument array, first evaluating each argument expression
 * against the row in list order.
 */
package com._1c.dmf.internal.sourceframework.expression;

import com._1c.dmf.source.IRow;
import com.e1c.annotations.Nullable;

import java.util.List;

import java8.util.function.Function;
import java8.util.stream.StreamSupport;

public class FunctionSourceExpressionFunction implements ISourceExpressionFunction {

	private final List<ISourceExpressionFunction> args;
	private final Function<Object[], Object> function;

	public FunctionSourceExpressionFunction(List<ISourceExpressionFunction> args, Function<Object[], Object> function) {
		this.args = args;
		this.function = function;
	}

	@Override
	@Nullable
	public Object apply(IRow row) {
		// Null argument values stay in the array; nothing short-circuits on null here, so the
		// function must handle them itself.
		final Object[] args = StreamSupport.stream(this.args).map(argument -> argument.apply(row)).toArray();
		return function.apply(args);
	}

}
