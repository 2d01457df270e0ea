/*
 * Flattens a chain of directly nested filtered sources into one engine over the innermost source
 * that is not a filtered source. Non-constant filters are joined with AND, outermost first.
 * Constant true filters are dropped, and a constant false anywhere in the chain yields an empty
 * engine without evaluating the base. For Filter(a, Filter(true, Filter(b, T))) the result is a
 * FilteredSourceEngine over T with and(a, b).
 */
package com._1c.dmf.internal.sourceframework.source;

import com._1c.dmf.internal.sourceframework.EmptySourceEngine;
import com._1c.dmf.internal.sourceframework.FilteredSourceEngine;
import com._1c.dmf.internal.sourceframework.ISourceEngine;
import com._1c.dmf.internal.sourceframework.ISourceEvaluationContext;
import com._1c.dmf.internal.sourceframework.ISourceEvaluator;
import com._1c.dmf.source.FilteredSource;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.expression.BooleanConstSourceExpression;
import com._1c.dmf.source.expression.BooleanSourceExpression;
import com._1c.dmf.source.expression.SourceExpressions;
import com.google.common.collect.ImmutableList;

public class FilteredSourceEvaluator implements ISourceEvaluator<FilteredSource> {
   @Override
   public ISourceEngine evaluate(FilteredSource source, ISourceEvaluationContext context) {
      Source currentSource = source;
      BooleanSourceExpression filter = null;
      do {
         FilteredSource currentFilteredSource = (FilteredSource) currentSource;
         if (currentFilteredSource.getFilter() instanceof BooleanConstSourceExpression) {
            if (!((BooleanConstSourceExpression) currentFilteredSource.getFilter()).getValue()) {
               // The empty engine takes the columns of the false filter's input source, as the
               // context reports them.
               return new EmptySourceEngine(ImmutableList.copyOf(
                     context.getColumns(currentFilteredSource.getSource())));
            }
         } else {
            filter = filter == null ? currentFilteredSource.getFilter()
                  : SourceExpressions.and(filter, currentFilteredSource.getFilter());
         }
         currentSource = currentFilteredSource.getSource();
      } while (currentSource instanceof FilteredSource);
      ISourceEngine baseSource = context.evaluate(currentSource);
      ISourceEngine result;
      // If every filter in the chain was constant true, the base engine is returned unwrapped.
      if (filter == null) {
         result = baseSource;
      } else {
         result = new FilteredSourceEngine(baseSource, context.evaluate(filter));
      }
      context.preserveCurrentOrder();
      return result;
   }

   @Override
   public Class<FilteredSource> evaluableType() {
      return FilteredSource.class;
   }
}
