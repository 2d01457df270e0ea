/*
 * Maps a DualSource to a new DualSourceEngine; evaluate reads neither the source description nor
 * the evaluation context, so each call yields an equivalent fresh engine.
 */
package com._1c.dmf.internal.sourceframework.source;

import com._1c.dmf.internal.sourceframework.DualSourceEngine;
import com._1c.dmf.internal.sourceframework.ISourceEngine;
import com._1c.dmf.internal.sourceframework.ISourceEvaluationContext;
import com._1c.dmf.internal.sourceframework.ISourceEvaluator;
import com._1c.dmf.source.DualSource;

public class DualSourceEvaluator implements ISourceEvaluator<DualSource> {
   @Override
   public ISourceEngine evaluate(DualSource source, ISourceEvaluationContext context) {
      return new DualSourceEngine();
   }

   @Override
   public Class<DualSource> evaluableType() {
      return DualSource.class;
   }
}
