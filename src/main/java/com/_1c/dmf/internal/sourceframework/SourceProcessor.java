/*
 * Optimizes and runs Source trees as two separate operations. optimize threads a Source through
 * the optimizer list fixed at construction. execute builds an evaluation context from the stored
 * base context and evaluates the given Source in it. execute never calls optimize, so a caller
 * that wants an optimized plan must pass the result of optimize to execute itself.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.internal.sourceframework.optimizers.ISourceOptimizer;
import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.Source;
import com._1c.dmf.sourceframework.ISourceProcessor;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

public class SourceProcessor implements ISourceProcessor {

    private final ISourceBaseContext context;
    private final ImmutableList<ISourceOptimizer> sourceOptimizers;

    public SourceProcessor(ISourceBaseContext context,
                           ImmutableList<ISourceOptimizer> sourceOptimizers) {
        Preconditions.checkNotNull(context, "context must not be null");
        Preconditions.checkNotNull(sourceOptimizers, "sourceOptimizers must not be null");
        this.context = context;
        this.sourceOptimizers = sourceOptimizers;
    }

    @Override
    public Source optimize(Source source) {
        Source result = source;
        // Each optimizer receives the previous optimizer's output, so list order matters. An empty
        // list returns the input unchanged.
        for (ISourceOptimizer sourceOptimizer : sourceOptimizers) {
            result = sourceOptimizer.optimizeSource(result);
        }
        return result;
    }

    @Override
    public IRowSet execute(Source source) {
        // The row set is requested with a null external row, since the top-level source is
        // evaluated with no outer row.
        return context.createEvaluationContext(source).evaluate(source).getRowSet(null);
    }
}
