/*
 * Gives unary plus and minus expressions the same result type as their operand: getType asks the
 * shared context for the operand's type and returns it unchanged. There is one instance per
 * handled expression class, and each reports that class through evaluableType.
 */
package com._1c.dmf.internal.sourceframework.types.expressions;

import com._1c.dmf.internal.sourceframework.types.IExpressionTypeGetter;
import com._1c.dmf.internal.sourceframework.types.ITypeGetterContext;
import com._1c.dmf.source.ResultType;
import com._1c.dmf.source.expression.UnaryNegativeSourceExpression;
import com._1c.dmf.source.expression.UnaryPositiveSourceExpression;
import com._1c.dmf.source.expression.UnarySourceExpression;
import com.google.common.collect.ImmutableList;

import java8.util.stream.RefStreams;

public final class UnaryNumericTypeGetter<T extends UnarySourceExpression> implements IExpressionTypeGetter<T>
{

	private final Class<T> clazz;

	private UnaryNumericTypeGetter(Class<T> clazz)
	{
		this.clazz = clazz;
	}

	/**
	 * Built once when the class loads and holds exactly two getters, for unary positive and then
	 * unary negative expressions.
	 */
	public static final ImmutableList<UnaryNumericTypeGetter<? extends UnarySourceExpression>> EXPRESSIONS =
			ImmutableList.copyOf(RefStreams.of(UnaryPositiveSourceExpression.class, UnaryNegativeSourceExpression.class).map(UnaryNumericTypeGetter::new).iterator());

	@Override
	public ResultType.ResultClass getType(ITypeGetterContext context, T expression)
	{
		return context.getType(expression.getOperand());
	}

	@Override
	public Class<T> evaluableType()
	{
		return clazz;
	}

}
