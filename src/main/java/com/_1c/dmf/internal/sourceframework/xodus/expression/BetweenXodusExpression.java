/*
 * Holds a property name and two source expressions bounding it, each checked to be non-null in the
 * constructor and exposed through getters. No computation is done here.
 */
package com._1c.dmf.internal.sourceframework.xodus.expression;

import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.XodusExpression;
import com.google.common.base.Preconditions;

/**
 * Condition that a named property lies between the values of two source expressions. None may be
 * null.
 */
public final class BetweenXodusExpression extends XodusExpression
{

	private final String property;
	private final SourceExpression from;
	private final SourceExpression to;

	/**
	 * Package-private, so only code in this package can create one; a null argument throws
	 * NullPointerException with the matching message.
	 */
	BetweenXodusExpression(String property, SourceExpression from, SourceExpression to)
	{
		Preconditions.checkNotNull(property, "property must not be null");
		Preconditions.checkNotNull(from, "from must not be null");
		Preconditions.checkNotNull(to, "to must not be null");

		this.property = property;
		this.from = from;
		this.to = to;
	}

	public String getProperty()
	{
		return property;
	}

	public SourceExpression getFrom()
	{
		return from;
	}

	public SourceExpression getTo()
	{
		return to;
	}

}
