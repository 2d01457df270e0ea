package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.common.evaluation.IEvaluator;
import com._1c.dmf.source.Source;

/**
 * Evaluator turning one source type into its engine.
 */
public interface ISourceEvaluator<T extends Source> extends IEvaluator<T>
{

	/**
	 * Evaluates provided instance of source and returns it's calculation engine.
	 *
	 * @param source the source.
	 * @param context the context of expression evaluation
	 * @return the engine for source calculation.
	 */
	public ISourceEngine evaluate(T source, ISourceEvaluationContext context);
}
