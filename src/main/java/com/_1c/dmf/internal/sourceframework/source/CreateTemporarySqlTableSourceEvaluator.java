/*
 * Runs the source's select operator on the SQL executor registered in the context under the
 * source's SQL source id, and returns an empty engine with no columns, so the whole effect of this
 * source lies in that statement.
 */
package com._1c.dmf.internal.sourceframework.source;

import com._1c.dmf.internal.sourceframework.EmptySourceEngine;
import com._1c.dmf.internal.sourceframework.ISourceEngine;
import com._1c.dmf.internal.sourceframework.ISourceEvaluationContext;
import com._1c.dmf.internal.sourceframework.ISourceEvaluator;
import com._1c.dmf.source.CreateTemporarySqlTableSource;
import com.google.common.collect.ImmutableList;

public class CreateTemporarySqlTableSourceEvaluator implements ISourceEvaluator<CreateTemporarySqlTableSource> {
   @Override
   public ISourceEngine evaluate(CreateTemporarySqlTableSource source, ISourceEvaluationContext context) {
      // The executor is looked up by id in the context's executor map on every evaluation.
      context.getSqlExecutors().get(source.getSqlSourceId()).execute(source.getSelectOperator());
      return new EmptySourceEngine(ImmutableList.of());
   }

   @Override
   public Class<CreateTemporarySqlTableSource> evaluableType() {
      return CreateTemporarySqlTableSource.class;
   }
}
