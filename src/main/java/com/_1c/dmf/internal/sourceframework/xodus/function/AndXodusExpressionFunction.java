/*
 * Builds, for a given external row, a NoSQL conjunction of the predicates that two child functions
 * produce. Each call to get re-evaluates both children with that same row.
 */
package com._1c.dmf.internal.sourceframework.xodus.function;

import static com._1c.dmf.nosql.expression.NoSqlExpressions.and;
import static com.google.common.base.Preconditions.checkNotNull;

import com._1c.dmf.nosql.expression.INoSqlExpression;
import com._1c.dmf.source.IRow;
import com.e1c.annotations.Nullable;

public final class AndXodusExpressionFunction extends XodusExpressionFunction {

	private final XodusExpressionFunction leftFunction;
	private final XodusExpressionFunction rightFunction;

	/**
	 * Both children must be non-null.
	 */
	public AndXodusExpressionFunction(XodusExpressionFunction leftFunction, XodusExpressionFunction rightFunction) {
		checkNotNull(leftFunction, "leftFunction must not be null");
		checkNotNull(rightFunction, "rightFunction must not be null");

		this.leftFunction = leftFunction;
		this.rightFunction = rightFunction;
	}

	@Override
	public INoSqlExpression get(@Nullable IRow externalRow) {
		// Left is evaluated before right, and both receive the same possibly-null row.
		return and(leftFunction.get(externalRow), rightFunction.get(externalRow));
	}
}
