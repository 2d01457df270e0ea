/*
 * Fits the string from the source function to exactly the given length, and passes a null result
 * through as null.
 */
package com._1c.dmf.internal.sourceframework.expression;

import com._1c.dmf.source.IRow;
import com.e1c.annotations.Nullable;
import com.google.common.base.Strings;

public class RightPadSourceExpressionFunction implements ISourceExpressionFunction
{
	private final ISourceExpressionFunction source;
	
	private final int length;
	
	private final char padChar;
	
	public RightPadSourceExpressionFunction(ISourceExpressionFunction source, int length, char padChar)
	{
		this.source = source;
		this.length = length;
		this.padChar = padChar;
	}
	
	@Override
	@Nullable
	public Object apply(IRow row)
	{
		String str = (String)source.apply(row);
		if (str == null)
		{
			return null;
		}
		else if (str.length() >= length)
		{
			// Longer strings are cut and shorter ones are padded on the right: with length 4 and
			// '.', "abcdef" gives "abcd" and "ab" gives "ab..".
			return str.substring(0, length);
		}
		return Strings.padEnd(str, length, padChar);
	}
}
