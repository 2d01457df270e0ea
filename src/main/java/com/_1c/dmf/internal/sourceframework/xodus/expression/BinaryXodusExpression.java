/*
 * Common base for two-operand Xodus expression nodes; its left and right operands are fixed at
 * construction and are never null.
 */
package com._1c.dmf.internal.sourceframework.xodus.expression;

import com._1c.dmf.source.XodusExpression;
import com.google.common.base.Preconditions;

public abstract class BinaryXodusExpression extends XodusExpression
{

	private final XodusExpression leftExpression;

	private final XodusExpression rightExpression;

	protected BinaryXodusExpression(XodusExpression leftExpression, XodusExpression rightExpression)
	{
		// A null operand throws NullPointerException here, so neither getter can return null.
		Preconditions.checkNotNull(leftExpression, "leftExpression must not be null");
		Preconditions.checkNotNull(rightExpression, "rightExpression must not be null");

		this.leftExpression = leftExpression;
		this.rightExpression = rightExpression;
	}

	public XodusExpression getLeftExpression()
	{
		return leftExpression;
	}
	
	public XodusExpression getRightExpression()
	{
		return rightExpression;
	}

}
