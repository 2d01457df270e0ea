/*
 * Evaluates SQL LIKE by translating the pattern into a Java regex on every call. In the pattern, _
 * matches one character, % matches any run, and [..] is a character set, with an escape character
 * that defaults to backslash. Letters in the pattern and the operand are lowercased, so matching
 * ignores case. A null operand or pattern yields null, and a set opened at the end or left empty
 * yields false.
 */
package com._1c.dmf.internal.sourceframework.expression;

import com._1c.dmf.source.IRow;
import com._1c.dmf.source.SourceException;
import com._1c.dmf.sourceframework.BooleanSourceExpressionFunction;
import com.e1c.annotations.Nullable;

import java.util.regex.Pattern;

public class LikeSourceExpressionFunction extends BooleanSourceExpressionFunction
{

    private final ISourceExpressionFunction operandFunction;
    private final ISourceExpressionFunction patternFunction;
    private final ISourceExpressionFunction escapeFunction;

    public LikeSourceExpressionFunction(ISourceExpressionFunction operandFunction,
            ISourceExpressionFunction patternFunction, ISourceExpressionFunction escapeFunction)
    {
        super();
        this.operandFunction = operandFunction;
        this.patternFunction = patternFunction;
        this.escapeFunction = escapeFunction;
    }

    @Override
    @Nullable
    public Boolean apply(IRow row)
    {
        // The operand is evaluated first, so a null operand returns before the pattern and escape
        // are evaluated.
        String operand = (String) operandFunction.apply(row);
        if (operand == null)
        {
            return null;
        }

        String pattern = (String) patternFunction.apply(row);
        Object escapeCharacter = escapeFunction.apply(row);
        // The escape may be a Character or a one-character String; null means backslash, and
        // anything else throws SourceException.
        final Character escape;
        if (escapeCharacter == null)
        {
            escape = '\\';
        }
        else if (escapeCharacter instanceof Character)
        {
            escape = (Character) escapeCharacter;
        }
        else if (escapeCharacter instanceof String)
        {
            String string = (String) escapeCharacter;
            if (string.length() != 1)
            {
                throw new SourceException(String.format("Bad escape character %s", escapeCharacter));
            }
            escape = string.charAt(0);
        }
        else
        {
            throw new SourceException(String.format("Bad escape character %s", escapeCharacter));
        }
        StringBuilder regex = new StringBuilder(); // regex pattern
        boolean inSet = false; // Are we in [ ]
        boolean failingExpression = false; // [ is the last non escaped character or is followed by ]
        // Checked after escape parsing, so a bad escape throws even when the pattern is null.
        if (pattern == null)
        {
            return null;
        }
        boolean escapeNextChar = false; // at this iteration previous character was escape
        for (int i = 0; i < pattern.length(); i++)// iterate through the like string
        {
            char c = pattern.charAt(i);
            if (Character.isLetter(c))
            {
                c = Character.toLowerCase(c);
            }
            // The escape character emits nothing and only marks the next character as literal; a
            // trailing escape at the end of the pattern is dropped.
            if (escape.equals(c) && !escapeNextChar)
            {
                escapeNextChar = true;
            }
            else
            {
                // An unescaped ] closes the set before it is appended, so it is emitted as the
                // regex set closer.
                if (c == ']' && !escapeNextChar)
                {
                    inSet = false;
                }
                if (inSet)
                {
                    // Inside a set, [ and regex metacharacters are escaped, while - and ^ keep
                    // their range and negation meaning unless they were escaped in the pattern.
                    if (c == '[' || isSpecialCharacter(c) || ((c == '-' || c == '^') && escapeNextChar))
                    {
                        regex.append('\\');
                    }
                    regex.append(c);
                }
                else
                {
                    // Outside a set, _ becomes . and % becomes .*. The ^ character and regex
                    // metacharacters are escaped, an escaped [ becomes a literal \[, and an
                    // unescaped [ is appended raw and opens a set below.
                    if (c == '_' && !escapeNextChar)
                    {
                        regex.append('.');
                    }
                    else if (c == '%' && !escapeNextChar)
                    {
                        regex.append(".*");
                    }
                    else
                    {
                        if (c == '^' || isSpecialCharacter(c) || (c == '[' && escapeNextChar))
                        {
                            regex.append('\\');
                        }
                        regex.append(c);
                    }
                }

                // Example: "a[bc]%" becomes "a[bc].*". A [ that is the last character or is
                // followed directly by ] sets failingExpression and stops the loop.
                if (c == '[' && !inSet && !escapeNextChar)
                {
                    if (i + 1 == pattern.length() || pattern.charAt(i + 1) == ']')
                    {
                        failingExpression = true;
                        break;
                    }
                    else
                    {
                        inSet = true;
                    }
                }
                // Reset after every character that is consumed other than the escape itself.
                escapeNextChar = false;
            }
        }
        if (failingExpression)
        {
            // Regular expression doesn't match anything
            return false;
        }
        // Closes a set left open, so "a[bc" becomes the regex "a[bc]".
        if (inSet)
        {
            regex.append(']');
        }

        // DOTALL lets . and .* also match line terminators, so _ and % match any character.
        Pattern p = Pattern.compile(regex.toString(), Pattern.DOTALL);
        return p.matcher(operand.toLowerCase()).matches();
    }

    /**
     * Regex metacharacters that are escaped in both contexts; [, ], ^ and - are handled separately
     * by the caller.
     */
    private static boolean isSpecialCharacter(char c)
    {
        return c == '.' || (c == '*') || (c == '(') || (c == ')') || (c == '{') || (c == '}') || (c == '|')
                || (c == '?') || (c == '\\') || (c == '$') || (c == '+');
    }

}
