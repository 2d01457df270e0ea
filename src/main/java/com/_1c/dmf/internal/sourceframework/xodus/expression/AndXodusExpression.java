/*
 * Conjunction of two Xodus expressions, constructible only inside this package, as
 * XodusExpressions.and does.
 */
package com._1c.dmf.internal.sourceframework.xodus.expression;

import com._1c.dmf.source.XodusExpression;

public final class AndXodusExpression extends BinaryXodusExpression
{

	AndXodusExpression(XodusExpression leftExpression, XodusExpression rightExpression)
	{
		super(leftExpression, rightExpression);
	}

}
