/*
 * Declares a lookup that returns a filtered engine for a source and one of its columns within an
 * evaluation context, or null.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.source.Source;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com.e1c.annotations.Nullable;

public interface ISourceFilterer
{
	@Nullable
	public IFilteredSourceEngine getFilteredSourceEngine(
		Source source,
		ColumnSourceExpression column,
		ISourceEvaluationContext context);
}
