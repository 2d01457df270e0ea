/*
 * Applies a caller-supplied java8 Function to the operand's result, letting any single-argument
 * transform be plugged into an expression tree without its own class.
 */
package com._1c.dmf.internal.sourceframework.expression;

import java8.util.function.Function;

public class ComposeSourceExpressionFunction extends UnarySourceExpressionFunction {

	private final Function<Object, Object> function;
	
	public ComposeSourceExpressionFunction(ISourceExpressionFunction operandFunction,
										Function<Object, Object> function) {
		super(operandFunction);
		this.function = function;
	}

	@Override
	protected Object applyUnary(Object operandResult) {
		return function.apply(operandResult);
	}

}
