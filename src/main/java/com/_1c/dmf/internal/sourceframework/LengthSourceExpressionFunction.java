/*
 * Computes a length for a single operand: the String length in UTF-16 code units, or the
 * ByteString size in bytes. A null operand gives null, for example an absent column value.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.internal.sourceframework.expression.ISourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.expression.UnarySourceExpressionFunction;
import com.e1c.g5rt.bytes.ByteString;

/**
 * Function for length unary operations.
 */
public class LengthSourceExpressionFunction extends UnarySourceExpressionFunction
{
	/**
	 * Creates unary operation
	 *
	 * @param operandFunction operand
	 */
	protected LengthSourceExpressionFunction(ISourceExpressionFunction operandFunction)
	{
		super(operandFunction);
	}

	@Override
	protected Object applyUnary(Object operandResult)
	{
		if (operandResult == null)
		{
			return null;
		}

		if (operandResult instanceof String)
		{
			return ((String) operandResult).length();
		}

		if (operandResult instanceof ByteString)
		{
			return ((ByteString) operandResult).size();
		}

		// Any other operand type, such as a number, fails instead of being converted to text.
		throw new UnsupportedOperationException("Length function is not supported for " + operandResult.getClass());
	}
}
