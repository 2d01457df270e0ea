/*
 * Fits a string to an exact width. Shorter strings are left-padded with padChar, longer ones keep
 * their last length characters, and null stays null.
 */
package com._1c.dmf.internal.sourceframework.expression;

import com._1c.dmf.source.IRow;
import com.e1c.annotations.Nullable;
import com.google.common.base.Strings;

public class LeftPadSourceExpressionFunction implements ISourceExpressionFunction
{
    private final ISourceExpressionFunction source;
    private final int length;
    private final char padChar;

    public LeftPadSourceExpressionFunction(ISourceExpressionFunction source, int length, char padChar)
    {
        this.source = source;
        this.length = length;
        this.padChar = padChar;
    }

    @Override
    @Nullable
    public Object apply(IRow row)
    {
        // The operand must produce a String; any other type throws ClassCastException here.
        String str = (String) source.apply(row);
        if (str == null)
        {
            return null;
        }
        else if (str.length() >= length)
        {
            // Keeps the rightmost characters: "12345" with length 3 gives "345"; equal length
            // returns the whole string.
            return str.substring(str.length() - length, str.length());
        }
        else
        {
            // Example: "7" with length 3 and padChar '0' gives "007".
            return Strings.padStart(str, length, padChar);
        }
    }
}
