/*
 * Extracts part of a string or a byte array from a 1-based start position and a length, each
 * computed per row by its own function. A null string, start or length yields null. Out-of-range
 * positions are clamped, and other value types raise a SourceException.
 */
package com._1c.dmf.internal.sourceframework.expression;

import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.util.Arrays.copyOfRange;

import com._1c.dmf.source.IRow;
import com._1c.dmf.source.SourceException;

/**
 * Функция вырезания подстроки
 */
public class SubstringSourceExpressionFunction implements ISourceExpressionFunction
{
	private final ISourceExpressionFunction stringExpression;

	private final ISourceExpressionFunction startPosition;

	private final ISourceExpressionFunction length;

	public SubstringSourceExpressionFunction(ISourceExpressionFunction stringExpression,
			ISourceExpressionFunction startPosition, ISourceExpressionFunction length)
	{
		this.stringExpression = stringExpression;
		this.startPosition = startPosition;
		this.length = length;
	}

	@Override
	public Object apply(IRow row)
	{
		Object string = stringExpression.apply(row);
		if (string == null)
		{
			return null;
		}
		// Start and length are evaluated only after the string is known to be non-null.
		Object startPosition = this.startPosition.apply(row);
		Object lengthResult = this.length.apply(row);
		if (lengthResult == null || startPosition == null)
		{
			return null;
		}
		// Positions are 1-based: start 2 and length 3 on "abcdef" give beginIndex 1 and endIndex
		// 4, so the result is "bcd".
		int beginIndex = convertNumber(startPosition) - 1;
		int length = convertNumber(lengthResult);
		int endIndex = beginIndex + length;
		return apply(string, beginIndex, endIndex);
	}

	private static int convertNumber(Object value)
	{
		if (value instanceof Integer)
		{
			return (Integer)value;
		}
		else if (value instanceof Number)
		{
			// Non-integer numbers are cut by intValue, so 2.9 becomes 2.
			return ((Number)value).intValue();
		}
		else
		{
			throw new SourceException(String.format("Expected numeric type found %s(%s)", value.getClass(), value));
		}
	}

	private static Object apply(Object source, int beginIndex, int endIndex)
	{
		// Only the start is clamped; endIndex keeps the value computed from the unclamped start,
		// so start 0 and length 3 on "abcdef" give "ab".
		beginIndex = max(0, beginIndex);
		if (source instanceof String)
		{
			String string = (String)source;
			int stringLength = string.length();
			// A start past the end or a negative length gives an empty result, and an end past the
			// length is clamped: "abc" from 2 for 10 gives "bc".
			if (beginIndex >= stringLength || endIndex < beginIndex)
			{
				return "";
			}
			return string.substring(beginIndex, min(endIndex, stringLength));
		}
		else if (source instanceof byte[])
		{
			byte[] bytes = (byte[])source;
			int stringLength = bytes.length;
			if (beginIndex >= stringLength || endIndex < beginIndex)
			{
				return new byte[0];
			}
			// Byte arrays follow the same bounds rules and yield a new array.
			return copyOfRange(bytes, beginIndex, min(endIndex, stringLength));
		}
		throw new SourceException(String.format("Substring can't be applied to %s(%s)", source.getClass(), source));
	}
}
