/*
 * Lower-cases a string operand. Nulls are handled by the base class, and a non-string value fails
 * the cast.
 */
package com._1c.dmf.internal.sourceframework.expression;

public class ToLowerSourceExpressionFunction extends UnarySourceExpressionFunction
{
	public ToLowerSourceExpressionFunction(ISourceExpressionFunction operandFunction)
	{
		super(operandFunction);
	}
	
	@Override
	protected Object applyUnary(Object operandResult)
	{
		return ((String)operandResult).toLowerCase();
	}
}
