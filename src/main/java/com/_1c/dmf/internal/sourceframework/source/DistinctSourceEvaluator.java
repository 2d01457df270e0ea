/*
 * Evaluates the inner source through the context, calls preserveCurrentOrder on the context, and
 * wraps the inner engine in a DistinctSourceEngine given the collator from the context settings.
 */
package com._1c.dmf.internal.sourceframework.source;

import com._1c.dmf.internal.sourceframework.DistinctSourceEngine;
import com._1c.dmf.internal.sourceframework.ISourceEngine;
import com._1c.dmf.internal.sourceframework.ISourceEvaluationContext;
import com._1c.dmf.internal.sourceframework.ISourceEvaluator;
import com._1c.dmf.source.DistinctSource;

public class DistinctSourceEvaluator implements ISourceEvaluator<DistinctSource> {
   @Override
   public ISourceEngine evaluate(DistinctSource source, ISourceEvaluationContext context) {
      ISourceEngine baseSource = context.evaluate(source.getSource());
      // Called after the inner source has been evaluated, the same order the filtered source
      // evaluator uses.
      context.preserveCurrentOrder();
      return new DistinctSourceEngine(baseSource, context.getSettings().getCollator());
   }

   @Override
   public Class<DistinctSource> evaluableType() {
      return DistinctSource.class;
   }
}
