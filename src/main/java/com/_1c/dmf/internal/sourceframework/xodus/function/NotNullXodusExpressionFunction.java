/*
 * Yields a has-property predicate for a fixed property name, independent of the row.
 */
package com._1c.dmf.internal.sourceframework.xodus.function;

import static com._1c.dmf.nosql.expression.NoSqlExpressions.hasProperty;

import com._1c.dmf.nosql.expression.INoSqlExpression;
import com._1c.dmf.source.IRow;
import com.e1c.annotations.Nullable;

final class NotNullXodusExpressionFunction extends XodusExpressionFunction {

	private final INoSqlExpression expression;

	NotNullXodusExpressionFunction(String property) {
		// Built once here, so every call to get returns the same expression instance.
		this.expression = hasProperty(property);
	}

	@Override
	public INoSqlExpression get(@Nullable IRow externalRow) {
		return expression;
	}
}
