/*
 * Maps a Xodus filter expression tree to a result of type E by instanceof dispatch and abstract
 * hooks. Compound nodes are handled post-order: operands are visited first, and their results, not
 * the raw nodes, go to the Not, And and Or hooks. Leaf nodes pass their property name and raw
 * SourceExpression operands straight to their hooks. Any unrecognised node type raises
 * SourceException naming both the visitor class and the node class.
 */
package com._1c.dmf.internal.sourceframework.xodus.visitor;

import static java.lang.String.format;

import com._1c.dmf.internal.sourceframework.xodus.expression.AndXodusExpression;
import com._1c.dmf.internal.sourceframework.xodus.expression.BetweenXodusExpression;
import com._1c.dmf.internal.sourceframework.xodus.expression.BinaryXodusExpression;
import com._1c.dmf.internal.sourceframework.xodus.expression.EqXodusExpression;
import com._1c.dmf.internal.sourceframework.xodus.expression.NotNullXodusExpression;
import com._1c.dmf.internal.sourceframework.xodus.expression.NotXodusExpression;
import com._1c.dmf.internal.sourceframework.xodus.expression.OrXodusExpression;
import com._1c.dmf.source.SourceException;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.XodusExpression;

public abstract class AbstractXodusExpressionVisitor<E> {

	/**
	 * A null expression fails every instanceof test and then throws NullPointerException when
	 * getClass is called to build the message.
	 */
	public E visit(XodusExpression expression) {
		if (expression instanceof EqXodusExpression) {
			EqXodusExpression eqXodusExpression = (EqXodusExpression) expression;
			return visitEqXodusExpression(eqXodusExpression.getProperty(), eqXodusExpression.getValue());
		} else if (expression instanceof BetweenXodusExpression) {
			BetweenXodusExpression betweenXodusExpression = (BetweenXodusExpression) expression;
			return visitBetweenXodusExpression(betweenXodusExpression.getProperty(), betweenXodusExpression.getFrom(),
					betweenXodusExpression.getTo());
		} else if (expression instanceof NotNullXodusExpression) {
			return visitNotNullXodusExpression(((NotNullXodusExpression) expression).getProperty());
		} else if (expression instanceof NotXodusExpression) {
			return visitNotXodusExpression(visit(((NotXodusExpression) expression).getExpression()));
		} else if (expression instanceof BinaryXodusExpression) {
			// Every BinaryXodusExpression lands here, and visitBinary then accepts only And and
			// Or.
			return visitBinary((BinaryXodusExpression) expression);
		}
		throw new SourceException(format("%s does not support %s", getClass(), expression.getClass()));
	}

	/**
	 * Both operands are visited, left then right, before the node type is checked. An unsupported
	 * binary node therefore walks its whole subtree before throwing.
	 */
	private E visitBinary(BinaryXodusExpression expression) {
		E visitedLeft = visit(expression.getLeftExpression());
		E visitedRight = visit(expression.getRightExpression());
		if (expression instanceof AndXodusExpression) {
			return visitAndXodusExpression(visitedLeft, visitedRight);
		} else if (expression instanceof OrXodusExpression) {
			return visitOrXodusExpression(visitedLeft, visitedRight);
		}
		throw new SourceException(format("%s does not support %s", getClass(), expression.getClass()));
	}

	protected abstract E visitEqXodusExpression(String property, SourceExpression value);

	protected abstract E visitBetweenXodusExpression(String property, SourceExpression from, SourceExpression to);

	protected abstract E visitNotNullXodusExpression(String property);

	/**
	 * The composite hooks receive operands that are already converted, never raw nodes.
	 */
	protected abstract E visitNotXodusExpression(E visitedOperand);

	protected abstract E visitAndXodusExpression(E visitedLeftExpression, E visitedRightExpression);

	protected abstract E visitOrXodusExpression(E visitedLeftExpression, E visitedRightExpression);

}
