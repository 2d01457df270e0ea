/*
 * Translates a custom source description into a CustomSourceEngine. It evaluates the source's
 * external expressions and its optional filter column expressions through the context, and looks
 * up the connection registered under the source's custom source id. These are passed to the engine
 * together with the alias, the column names and the source's custom data, which is handed over
 * unchanged.
 */
package com._1c.dmf.internal.sourceframework.source;

import com._1c.dmf.internal.sourceframework.CustomSourceEngine;
import com._1c.dmf.internal.sourceframework.ISourceEngine;
import com._1c.dmf.internal.sourceframework.ISourceEvaluationContext;
import com._1c.dmf.internal.sourceframework.ISourceEvaluator;
import com._1c.dmf.internal.sourceframework.expression.ISourceExpressionFunction;
import com._1c.dmf.source.CustomSource;
import com._1c.dmf.source.OrderedColumns;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.Sources;
import com._1c.dmf.sourceframework.ICustomSourceConnection;
import com.google.common.collect.ImmutableList;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public class CustomSourceEvaluator implements ISourceEvaluator<CustomSource> {
   @Override
   public ISourceEngine evaluate(CustomSource source, ISourceEvaluationContext context) {
      SourceIdentifier alias = source.getAlias();
      ImmutableList<SourceIdentifier> columns = source.getColumns().getColumnNames();
      // External expressions are evaluated once, in order, and their functions are handed to the
      // custom source engine.
      ImmutableList<ISourceExpressionFunction> sourceEngines =
            ImmutableList.copyOf(StreamSupport.stream(source.getExternalExpressions()).map(context::evaluate)
                  .collect(Collectors.toList()));
      // The connection comes from the context's custom source map, keyed by the source's custom
      // source id.
      ICustomSourceConnection customSourceConnection = context.getCustomSources().get(source.getCustomSourceId());
      // Without a custom filter the engine receives null; otherwise the names are kept and each
      // column expression is evaluated in order, giving an ordered column set of the same shape.
      OrderedColumns customFilterExpression =
            source.getCustomFilterExpression() == null
            ? null
            : Sources.orderedColumns(source.getCustomFilterExpression().getColumnNames(),
                  StreamSupport.stream(source.getCustomFilterExpression().getColumnExpressions())
                        .map(context::evaluate).collect(Collectors.toList()));
      return new CustomSourceEngine(alias, columns, sourceEngines, customSourceConnection,
            customFilterExpression, source.getCustomData());
   }

   @Override
   public Class<CustomSource> evaluableType() {
      return CustomSource.class;
   }
}
