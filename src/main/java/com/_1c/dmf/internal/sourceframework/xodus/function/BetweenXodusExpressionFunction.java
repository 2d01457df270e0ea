/*
 * Produces a NoSQL range predicate on a named property whose bounds are computed from the external
 * row on each call to get.
 */
package com._1c.dmf.internal.sourceframework.xodus.function;

import static com._1c.dmf.nosql.expression.NoSqlExpressions.between;
import static com.google.common.base.Preconditions.checkNotNull;

import com._1c.dmf.internal.sourceframework.expression.ISourceExpressionFunction;
import com._1c.dmf.nosql.expression.INoSqlExpression;
import com._1c.dmf.source.IRow;
import com.e1c.annotations.Nullable;

public final class BetweenXodusExpressionFunction extends XodusExpressionFunction {

	private final String property;
	private final ISourceExpressionFunction from;
	private final ISourceExpressionFunction to;

	/**
	 * The bounds are source expression functions rather than fixed values, so they can depend on
	 * columns of the outer row.
	 */
	public BetweenXodusExpressionFunction(String property, ISourceExpressionFunction from,
			ISourceExpressionFunction to) {
		checkNotNull(property, "property must not be null");
		checkNotNull(from, "from must not be null");
		checkNotNull(to, "to must not be null");

		this.property = property;
		this.from = from;
		this.to = to;
	}

	@Override
	public INoSqlExpression get(@Nullable IRow externalRow) {
		// The from bound is applied before the to bound, and each result is passed to between as
		// returned.
		return between(property, from.apply(externalRow), to.apply(externalRow));
	}
}
