/*
 * Condition that a named property equals the value of a source expression; both parts are required
 * and do not change after construction.
 */
package com._1c.dmf.internal.sourceframework.xodus.expression;

import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.XodusExpression;
import com.google.common.base.Preconditions;

public final class EqXodusExpression extends XodusExpression
{

	private final String property;
	private final SourceExpression value;

	EqXodusExpression(String property, SourceExpression value)
	{
		// A null argument for either part throws NullPointerException with the given message.
		Preconditions.checkNotNull(property, "property must not be null");
		Preconditions.checkNotNull(value, "value must not be null");

		this.property = property;
		this.value = value;
	}

	public String getProperty()
	{
		return property;
	}

	public SourceExpression getValue()
	{
		return value;
	}

}
