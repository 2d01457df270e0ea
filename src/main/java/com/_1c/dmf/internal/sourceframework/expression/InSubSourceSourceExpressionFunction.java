/*
 * Evaluates IN where the candidate values are the rows a sub-source engine yields for the current
 * outer row. The sub-source must expose exactly one column. Each value is compared like a list
 * item, with true on the first match, null if some value was null, and false otherwise.
 */
package com._1c.dmf.internal.sourceframework.expression;

import com._1c.dmf.internal.sourceframework.ISourceEngine;
import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.SourceException;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com._1c.dmf.sourceframework.BooleanSourceExpressionFunction;
import com.e1c.annotations.Nullable;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;

public class InSubSourceSourceExpressionFunction extends BooleanSourceExpressionFunction
{
    private final ISourceExpressionFunction operandFunction;

    private final ISourceEngine subSourceEngine;

    public InSubSourceSourceExpressionFunction(ISourceExpressionFunction operandFunction,
            ISourceEngine subSourceEngine)
    {
        super();
        this.operandFunction = operandFunction;
        this.subSourceEngine = subSourceEngine;
    }

    @Override
    @Nullable
    public Boolean apply(IRow row)
    {
        Object operand = operandFunction.apply(row);
        if (operand == null)
        {
            return null;
        }
        // A null column value downgrades the result to null, but a later match still returns true.
        Boolean result = Boolean.FALSE;

        // Try-with-resources closes the row set on every exit, including the early true return and
        // the column-count exception.
        try (IRowSet rowSet = subSourceEngine.getRowSet(row))
        {
            ImmutableList<ColumnSourceExpression> columns = rowSet.getColumns();
            // Checked before any row is read, so a wrong column count throws even when the
            // sub-source has no rows.
            if (columns.size() != 1)
            {
                throw new SourceException(
                        String.format("SubSource should contain exactly 1 column. Found %d(%s)", columns.size(), columns));
            }

            // Stops at the first match and leaves any remaining rows unread.
            while (rowSet.next())
            {
                // Index 0 is the single column guaranteed by the check above.
                Object columnValue = rowSet.getRow().getObject(0);
                if (columnValue == null)
                {
                    result = null;
                }
                else if (operand instanceof byte[] && columnValue instanceof byte[])
                {
                    // Byte arrays are compared by content, because array equals compares identity.
                    if (Arrays.equals((byte[]) operand, (byte[]) columnValue))
                    {
                        return true;
                    }
                }
                else if (operand.equals(columnValue))
                {
                    return true;
                }
            }
            return result;
        }
    }

}
