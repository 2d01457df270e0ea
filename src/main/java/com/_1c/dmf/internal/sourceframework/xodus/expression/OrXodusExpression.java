/*
 * Disjunction of two Xodus expressions, constructible only inside this package, as
 * XodusExpressions.or does.
 */
package com._1c.dmf.internal.sourceframework.xodus.expression;

import com._1c.dmf.source.XodusExpression;

public final class OrXodusExpression extends BinaryXodusExpression
{

	OrXodusExpression(XodusExpression leftExpression, XodusExpression rightExpression)
	{
		super(leftExpression, rightExpression);
	}

}
