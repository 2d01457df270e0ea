package com._1c.dmf.internal.sourceframework.xodus.function;

import com._1c.dmf.nosql.expression.INoSqlExpression;
import com._1c.dmf.source.IRow;
import com.e1c.annotations.Nullable;

/**
 * Вычисляет предикат для выполнения фильтрации в Xodus на основе внешней строки, переданной аргументом.
 */
public abstract class XodusExpressionFunction {

	/**
	 * The row may be null; implementations forward it unchanged to their sub-functions or value
	 * functions.
	 */
	public abstract INoSqlExpression get(@Nullable IRow externalRow);
}
