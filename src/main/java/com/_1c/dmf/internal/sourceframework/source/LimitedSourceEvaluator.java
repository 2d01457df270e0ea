/*
 * Evaluates the wrapped source first, then caps its rows with a LimitedSourceEngine.
 */
package com._1c.dmf.internal.sourceframework.source;

import com._1c.dmf.internal.sourceframework.ISourceEngine;
import com._1c.dmf.internal.sourceframework.ISourceEvaluationContext;
import com._1c.dmf.internal.sourceframework.ISourceEvaluator;
import com._1c.dmf.internal.sourceframework.LimitedSourceEngine;
import com._1c.dmf.source.LimitedSource;

public class LimitedSourceEvaluator implements ISourceEvaluator<LimitedSource> {

	@Override
	public ISourceEngine evaluate(LimitedSource source, ISourceEvaluationContext context) {
		ISourceEngine baseSource = context.evaluate(source.getSource());
		// Called after the inner evaluation, so the order that the inner source set in the context
		// is kept for the limited result.
		context.preserveCurrentOrder();
		return new LimitedSourceEngine(baseSource, source.getLimit());
	}

	@Override
	public Class<LimitedSource> evaluableType() {
		return LimitedSource.class;
	}

}
