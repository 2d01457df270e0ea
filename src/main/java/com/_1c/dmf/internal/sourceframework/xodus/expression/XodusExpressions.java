/*
 * Builds Xodus expression trees and rewrites negations with De Morgan's laws. not cancels a double
 * Not and turns a negated And or Or into the dual operator over negated operands. and and or fold
 * two negated operands into a single Not. Because the three call each other, the result can differ
 * in shape from the call that made it.
 */
package com._1c.dmf.internal.sourceframework.xodus.expression;

import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.XodusExpression;

public class XodusExpressions
{
	
	private XodusExpressions()
	{
		// static
	}

	public static XodusExpression eq(String property, SourceExpression value)
	{
		return new EqXodusExpression(property, value);
	}

	public static BetweenXodusExpression between(String property, SourceExpression from, SourceExpression to)
	{
		return new BetweenXodusExpression(property, from, to);
	}

	public static XodusExpression notNull(String property)
	{
		return new NotNullXodusExpression(property);
	}

	public static XodusExpression not(XodusExpression expression)
	{
		// Double negation cancels: not(not(x)) returns x itself, not a new node.
		if (expression instanceof NotXodusExpression)
		{
			return ((NotXodusExpression) expression).getExpression();
		}
		else if (expression instanceof AndXodusExpression)
		{
			AndXodusExpression and = (AndXodusExpression) expression;
			// Example: with a and b as leaf conditions, not(and(a, b)) calls or(Not a, Not b).
			// That call folds back into a single Not wrapping And(a, b).
			return or(not(and.getLeftExpression()), not(and.getRightExpression()));
		}
		else if (expression instanceof OrXodusExpression)
		{
			OrXodusExpression or = (OrXodusExpression) expression;
			return and(not(or.getLeftExpression()), not(or.getRightExpression()));
		}
		else
		{
			return new NotXodusExpression(expression);
		}
	}

	public static XodusExpression and(XodusExpression leftExpression, XodusExpression rightExpression)
	{
		if (leftExpression instanceof NotXodusExpression && rightExpression instanceof NotXodusExpression)
		{
			// and(Not a, Not b) equals not(or(a, b)), which leaves a single negation at the top.
			return new NotXodusExpression(or(((NotXodusExpression) leftExpression).getExpression(), ((NotXodusExpression) rightExpression).getExpression()));
		}
		else
		{
			return new AndXodusExpression(leftExpression, rightExpression);
		}
	}

	public static XodusExpression or(XodusExpression leftExpression, XodusExpression rightExpression)
	{
		if (leftExpression instanceof NotXodusExpression && rightExpression instanceof NotXodusExpression)
		{
			return new NotXodusExpression(and(((NotXodusExpression) leftExpression).getExpression(), ((NotXodusExpression) rightExpression).getExpression()));
		}
		else
		{
			return new OrXodusExpression(leftExpression, rightExpression);
		}
	}

}
