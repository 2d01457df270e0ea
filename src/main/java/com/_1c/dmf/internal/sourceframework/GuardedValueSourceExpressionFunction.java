/*
 * Evaluates the value expression for a row only when the boolean guard holds; otherwise it
 * computes the message from the same row and throws SourceAssertionException.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.internal.sourceframework.expression.ISourceExpressionFunction;
import com._1c.dmf.source.IRow;
import com._1c.dmf.sourceframework.BooleanSourceExpressionFunction;
import com._1c.dmf.sourceframework.SourceAssertionException;
import com._1c.dmf.sql.AssertHelper;

public class GuardedValueSourceExpressionFunction implements ISourceExpressionFunction
{
	private final BooleanSourceExpressionFunction expression;
	private final ISourceExpressionFunction message;
	private final ISourceExpressionFunction value;

	public GuardedValueSourceExpressionFunction(BooleanSourceExpressionFunction expression,
		ISourceExpressionFunction message, ISourceExpressionFunction value)
	{
		this.expression = expression;
		this.message = message;
		this.value = value;
	}

	@Override
	public Object apply(IRow row)
	{
		if (!expression.test(row))
		{
			// The message expression must yield a String, or the cast fails before any assertion
			// is raised.
			String rawMessage = (String) message.apply(row);
			String msg = AssertHelper.parseAssertMessage(rawMessage);
			// The parsed text becomes the message, and the flag comes from AssertHelper.isJsonMsg
			// applied to the raw text.
			throw new SourceAssertionException(msg, AssertHelper.isJsonMsg(rawMessage));
		}
		return value.apply(row);
	}
}
