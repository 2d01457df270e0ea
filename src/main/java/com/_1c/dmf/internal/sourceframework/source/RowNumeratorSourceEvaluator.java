/*
 * Wraps an inner source's engine so it numbers rows. Window expressions and a start-number
 * expression are evaluated in this source's context. The current order left by the inner
 * evaluation is preserved for the parent.
 */
package com._1c.dmf.internal.sourceframework.source;

import com._1c.dmf.internal.sourceframework.ISourceEngine;
import com._1c.dmf.internal.sourceframework.ISourceEvaluationContext;
import com._1c.dmf.internal.sourceframework.ISourceEvaluator;
import com._1c.dmf.internal.sourceframework.RowNumeratorEngine;
import com._1c.dmf.source.RowNumeratorSource;
import com._1c.dmf.source.SourceIdentifier;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public class RowNumeratorSourceEvaluator implements ISourceEvaluator<RowNumeratorSource> {
    @Override
    public ISourceEngine evaluate(RowNumeratorSource source, ISourceEvaluationContext context) {
        SourceIdentifier alias = source.getAlias();
        ISourceEngine engine = context.evaluate(source.getSource());
        ISourceEngine result = new RowNumeratorEngine(alias, engine,
                StreamSupport.stream(source.getWindow()).map(context::evaluate).collect(Collectors.toList()),
                context.evaluate(source.getStartNumber()));
        // Called only after the inner source and every expression have been evaluated, so the
        // preserved order is the one the inner evaluation set.
        context.preserveCurrentOrder();
        return result;
    }

    @Override
    public Class<RowNumeratorSource> evaluableType() {
        return RowNumeratorSource.class;
    }
}
