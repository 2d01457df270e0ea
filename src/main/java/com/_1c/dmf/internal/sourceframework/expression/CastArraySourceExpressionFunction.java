/*
 * Casts a string or binary value to a given length: strings are cut or padded with spaces, byte
 * arrays are cut or padded with zero bytes, and varying leaves shorter values unchanged.
 */
package com._1c.dmf.internal.sourceframework.expression;

import com._1c.dmf.source.SourceException;
import com.e1c.g5rt.utils.common.Converter;

import java.util.Arrays;
import java.util.UUID;

public class CastArraySourceExpressionFunction extends UnarySourceExpressionFunction {

	private final int length;
	private final boolean varying;

	public CastArraySourceExpressionFunction(ISourceExpressionFunction operandFunction, int length, boolean varying) {
		super(operandFunction);

		this.length = length;
		this.varying = varying;
	}

	@Override
	protected Object applyUnary(Object operandResult) {
		if (operandResult instanceof String) {
			return apply((String) operandResult);
		}

		if (operandResult instanceof UUID) {
			UUID uuid = (UUID) operandResult;
			// A UUID is turned into bytes and then handled as a byte array.
			operandResult = Converter.uuidToBytes(uuid);
		}

		if (operandResult instanceof byte[]) {
			return apply((byte[]) operandResult);
		}

		throw new SourceException(String.format("Can't cast array: %s(%s)", operandResult, operandResult.getClass()));
	}

	private Object apply(String operand) {
		int currentLength = operand.length();
		if (length <= currentLength) {
			return operand.substring(0, length);
		}

		if (varying) {
			return operand;
		}

		// A fixed length pads on the right: length 5 turns "ab" into "ab" followed by three
		// spaces, while "abcdefg" was already cut to "abcde" above.
		int spaceCnt = length - currentLength;
		StringBuilder sb = new StringBuilder(operand);
		while (--spaceCnt >= 0) {
			sb.append(' ');
		}

		return sb.toString();
	}

	private Object apply(byte[] operand) {
		int currentLength = operand.length;

		if (length > currentLength && varying) {
			return operand;
		}

		return Arrays.copyOf(operand, length);
	}
}
