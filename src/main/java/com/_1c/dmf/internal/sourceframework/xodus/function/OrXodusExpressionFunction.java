/*
 * Builds a NoSQL disjunction from the predicates of two child functions, evaluating both with the
 * same external row on each call. It works like the And function except for the combining
 * operator.
 */
package com._1c.dmf.internal.sourceframework.xodus.function;

import static com._1c.dmf.nosql.expression.NoSqlExpressions.or;
import static com.google.common.base.Preconditions.checkNotNull;

import com._1c.dmf.nosql.expression.INoSqlExpression;
import com._1c.dmf.source.IRow;
import com.e1c.annotations.Nullable;

final class OrXodusExpressionFunction extends XodusExpressionFunction {

	private final XodusExpressionFunction leftFunction;
	private final XodusExpressionFunction rightFunction;

	OrXodusExpressionFunction(XodusExpressionFunction leftFunction, XodusExpressionFunction rightFunction) {
		checkNotNull(leftFunction, "leftFunction must not be null");
		checkNotNull(rightFunction, "rightFunction must not be null");

		this.leftFunction = leftFunction;
		this.rightFunction = rightFunction;
	}

	@Override
	public INoSqlExpression get(@Nullable IRow externalRow) {
		// Both sides are evaluated, left first, because the result is an expression object rather
		// than a boolean.
		return or(leftFunction.get(externalRow), rightFunction.get(externalRow));
	}
}
