/*
 * Negates the NoSQL predicate produced by a single child function, re-evaluating the child with
 * the same external row on each call to get.
 */
package com._1c.dmf.internal.sourceframework.xodus.function;

import static com._1c.dmf.nosql.expression.NoSqlExpressions.not;
import static com.google.common.base.Preconditions.checkNotNull;

import com._1c.dmf.nosql.expression.INoSqlExpression;
import com._1c.dmf.source.IRow;
import com.e1c.annotations.Nullable;

final class NotXodusExpressionFunction extends XodusExpressionFunction {

	private final XodusExpressionFunction operand;

	NotXodusExpressionFunction(XodusExpressionFunction operand) {
		checkNotNull(operand, "operand must not be null");

		this.operand = operand;
	}

	@Override
	public INoSqlExpression get(@Nullable IRow externalRow) {
		// The child is evaluated first and its result wrapped, and a null row is passed through to
		// it.
		return not(operand.get(externalRow));
	}
}
