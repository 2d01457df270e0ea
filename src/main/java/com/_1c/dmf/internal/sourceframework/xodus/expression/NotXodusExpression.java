/*
 * Negation of a non-null Xodus expression. The XodusExpressions factory builds it around a leaf
 * condition, or by folding two negated operands of an And or Or.
 */
package com._1c.dmf.internal.sourceframework.xodus.expression;

import com._1c.dmf.source.XodusExpression;
import com.google.common.base.Preconditions;

public final class NotXodusExpression extends XodusExpression
{

	private final XodusExpression expression;

	NotXodusExpression(XodusExpression expression)
	{
		Preconditions.checkNotNull(expression, "expression must not be null");
		this.expression = expression;
	}

	public XodusExpression getExpression()
	{
		return expression;
	}

}
