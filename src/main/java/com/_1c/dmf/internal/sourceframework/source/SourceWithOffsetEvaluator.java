/*
 * Wraps an inner source's engine so it applies this source's offset, keeping the current order the
 * inner evaluation set.
 */
package com._1c.dmf.internal.sourceframework.source;

import com._1c.dmf.internal.sourceframework.ISourceEngine;
import com._1c.dmf.internal.sourceframework.ISourceEvaluationContext;
import com._1c.dmf.internal.sourceframework.ISourceEvaluator;
import com._1c.dmf.internal.sourceframework.SourceWithOffsetSourceEngine;
import com._1c.dmf.source.SourceWithOffset;

public class SourceWithOffsetEvaluator implements ISourceEvaluator<SourceWithOffset> {
    @Override
    public ISourceEngine evaluate(SourceWithOffset source, ISourceEvaluationContext context) {
        ISourceEngine baseSource = context.evaluate(source.getSource());
        // Runs after the inner evaluation, so the order kept is the inner source's.
        context.preserveCurrentOrder();
        return new SourceWithOffsetSourceEngine(baseSource, source.getOffset());
    }

    @Override
    public Class<SourceWithOffset> evaluableType() {
        return SourceWithOffset.class;
    }
}
