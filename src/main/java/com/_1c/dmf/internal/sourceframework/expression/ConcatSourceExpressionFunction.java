/*
 * Concatenates two strings or two byte arrays; if either operand is null the result is null, and
 * mixed or other types raise a SourceException.
 */
package com._1c.dmf.internal.sourceframework.expression;

import com._1c.dmf.source.SourceException;

public class ConcatSourceExpressionFunction extends BinarySourceExpressionFunction {

	public ConcatSourceExpressionFunction(ISourceExpressionFunction leftFunction, ISourceExpressionFunction rightFunction) {
		super(leftFunction, rightFunction);
	}

	@Override
	protected Object apply(Object leftResult, Object rightResult) {
		if (leftResult != null && rightResult != null) {
			if (leftResult instanceof String && rightResult instanceof String) {
				String left = (String)leftResult;
				String right = (String)rightResult;
				return left.concat(right);
			} else if (leftResult instanceof byte[] && rightResult instanceof byte[]) {
				byte[] left = (byte[])leftResult;
				byte[] right = (byte[])rightResult;
				int leftLength = left.length;
				int rightLength = right.length;
				// The new array is sized to both lengths: for lengths 3 and 2 the left fills
				// indices 0 to 2 and the right fills indices 3 to 4.
				byte[] result = new byte[leftLength + rightLength]; 
				System.arraycopy(left, 0, result, 0, leftLength);
				System.arraycopy(right, 0, result, leftLength, rightLength);
				return result;
			} else {
				// A String paired with a byte[] lands here too; the message shows each value and
				// its class.
				throw new SourceException(String.format("Can't concatenate %s(%s) and %s(%s)", leftResult, leftResult.getClass(), rightResult, rightResult.getClass()));
			}
		} else {
			return null;
		}
	}
}
