/*
 * Produces a NoSQL equality predicate on a named property, with the compared value computed from
 * the external row on each call to get.
 */
package com._1c.dmf.internal.sourceframework.xodus.function;

import static com._1c.dmf.nosql.expression.NoSqlExpressions.eq;
import static com.google.common.base.Preconditions.checkNotNull;

import com._1c.dmf.internal.sourceframework.expression.ISourceExpressionFunction;
import com._1c.dmf.nosql.expression.INoSqlExpression;
import com._1c.dmf.source.IRow;
import com.e1c.annotations.Nullable;

final class EqXodusExpressionFunction extends XodusExpressionFunction {

	private final String property;
	private final ISourceExpressionFunction value;

	/**
	 * Package-private; the build visitor in this package creates it with a value function that is
	 * already compiled.
	 */
	EqXodusExpressionFunction(String property, ISourceExpressionFunction value) {
		checkNotNull(property, "property must not be null");
		checkNotNull(value, "value must not be null");

		this.property = property;
		this.value = value;
	}

	@Override
	public INoSqlExpression get(@Nullable IRow externalRow) {
		// value.apply runs on every call, so a value that depends on row columns gives a different
		// predicate per row.
		return eq(property, value.apply(externalRow));
	}
}
