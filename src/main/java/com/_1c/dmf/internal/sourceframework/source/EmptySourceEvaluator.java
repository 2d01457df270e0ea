/*
 * Maps an EmptySource to an EmptySourceEngine that carries the column list declared on the source,
 * so the result has those columns and no rows; evaluate does not use the context.
 */
package com._1c.dmf.internal.sourceframework.source;

import com._1c.dmf.internal.sourceframework.EmptySourceEngine;
import com._1c.dmf.internal.sourceframework.ISourceEngine;
import com._1c.dmf.internal.sourceframework.ISourceEvaluationContext;
import com._1c.dmf.internal.sourceframework.ISourceEvaluator;
import com._1c.dmf.source.EmptySource;

public class EmptySourceEvaluator implements ISourceEvaluator<EmptySource> {
   @Override
   public ISourceEngine evaluate(EmptySource source, ISourceEvaluationContext context) {
      return new EmptySourceEngine(source.getColumns());
   }

   @Override
   public Class<EmptySource> evaluableType() {
      return EmptySource.class;
   }
}
