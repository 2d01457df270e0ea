/*
 * Turns a Xodus filter expression tree into a matching tree of XodusExpressionFunction objects.
 * The base visitor walks the tree bottom-up and gives the And, Or and Not cases child functions
 * that are already built. Leaf cases compile their SourceExpression operands once through the
 * evaluation context. The resulting function can then be called per external row without compiling
 * again.
 */
package com._1c.dmf.internal.sourceframework.xodus.function;

import static com.google.common.base.Preconditions.checkNotNull;

import com._1c.dmf.internal.sourceframework.ISourceEvaluationContext;
import com._1c.dmf.internal.sourceframework.xodus.visitor.AbstractXodusExpressionVisitor;
import com._1c.dmf.source.SourceExpression;

public final class BuildXodusExpressionFunctionVisitor extends AbstractXodusExpressionVisitor<XodusExpressionFunction> {

	private final ISourceEvaluationContext context;

	/**
	 * The context only compiles SourceExpression operands into functions, and it is held for the
	 * visitor's lifetime.
	 */
	public BuildXodusExpressionFunctionVisitor(ISourceEvaluationContext context) {
		checkNotNull(context, "context must not be null");

		this.context = context;
	}

	@Override
	protected XodusExpressionFunction visitEqXodusExpression(String property, SourceExpression value) {
		// Compilation happens here, at build time, and only the compiled function runs per row.
		return new EqXodusExpressionFunction(property, context.evaluate(value));
	}

	@Override
	protected XodusExpressionFunction visitBetweenXodusExpression(String property, SourceExpression from,
			SourceExpression to) {
		// from is compiled before to.
		return new BetweenXodusExpressionFunction(property, context.evaluate(from), context.evaluate(to));
	}

	@Override
	protected XodusExpressionFunction visitNotNullXodusExpression(String property) {
		return new NotNullXodusExpressionFunction(property);
	}

	@Override
	protected XodusExpressionFunction visitNotXodusExpression(XodusExpressionFunction visitedOperand) {
		return new NotXodusExpressionFunction(visitedOperand);
	}

	@Override
	protected XodusExpressionFunction visitAndXodusExpression(XodusExpressionFunction visitedLeftExpression,
			XodusExpressionFunction visitedRightExpression) {
		return new AndXodusExpressionFunction(visitedLeftExpression, visitedRightExpression);
	}

	@Override
	protected XodusExpressionFunction visitOrXodusExpression(XodusExpressionFunction visitedLeftExpression,
			XodusExpressionFunction visitedRightExpression) {
		return new OrXodusExpressionFunction(visitedLeftExpression, visitedRightExpression);
	}
}
