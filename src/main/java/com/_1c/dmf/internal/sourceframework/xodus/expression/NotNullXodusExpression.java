/*
 * Condition that a named property has a value; the property name must not be null and cannot
 * change.
 */
package com._1c.dmf.internal.sourceframework.xodus.expression;

import com._1c.dmf.source.XodusExpression;
import com.google.common.base.Preconditions;

public final class NotNullXodusExpression extends XodusExpression
{

	private final String property;

	NotNullXodusExpression(String property)
	{
		Preconditions.checkNotNull(property, "property must not be null");

		this.property = property;
	}

	public String getProperty()
	{
		return property;
	}

}
