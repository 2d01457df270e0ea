package com._1c.dmf.internal.sourceframework.expression;

public class RightTrimSourceExpressionFunction extends UnarySourceExpressionFunction
{
	public RightTrimSourceExpressionFunction(ISourceExpressionFunction operandFunction)
	{
		super(operandFunction);
	}
	
	@Override
	protected Object applyUnary(Object operandResult)
	{
		// As SQL's RTRIM: only trailing spaces are removed, other whitespace stays.
		String operand = (String)operandResult;
		// Walks back over trailing spaces only. For example, "Tea  " stops at 3 and gives "Tea";
		// an all-space string gives "".
		int end = operand.length();
		while (end > 0 && operand.charAt(end - 1) == ' ')
		{
			end--;
		}
		return operand.substring(0, end);
	}
}
