/*
 * Turns a grouping description into a GroupBySourceEngine. A source with a HAVING condition is
 * rebuilt as a filtered source over the same grouping without that condition and handed back to
 * the context, so the condition acts as a filter on the grouped rows. Otherwise the input is
 * replaced by an ascending-ordered form when OrderByHelper can supply one. The engine then
 * receives the evaluated input, the evaluated output and group-by column expressions, the alias
 * and the settings' collator, along with whether ordering was obtained.
 */
package com._1c.dmf.internal.sourceframework.source;

import com._1c.dmf.internal.sourceframework.GroupBySourceEngine;
import com._1c.dmf.internal.sourceframework.ISourceEngine;
import com._1c.dmf.internal.sourceframework.ISourceEvaluationContext;
import com._1c.dmf.internal.sourceframework.ISourceEvaluator;
import com._1c.dmf.source.OrderedColumns;
import com._1c.dmf.source.SimpleGroupBySource;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.Sources;
import com.google.common.collect.ImmutableList;

import java.text.Collator;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public class GroupBySourceEvaluator implements ISourceEvaluator<SimpleGroupBySource> {
   @Override
   public ISourceEngine evaluate(SimpleGroupBySource source, ISourceEvaluationContext context) {
      if (source.getHaving() != null) {
         // The rebuilt grouping gets a null having, so if it reaches this evaluator it goes down
         // the other branch.
         return context.evaluate(Sources.filteredSource(Sources.groupBySource(source.getAlias(), source.getSource(),
               source.getColumns(), source.getGroupByColumns(), null), source.getHaving()));
      } else {
         Source groupingSource = source.getSource();
         Source orderedSourceAsc =
               OrderByHelper.getOrderedSourceAsc(groupingSource, source.getGroupByColumns().getColumnExpressions());
         boolean isOrdered = false;
         // A null from OrderByHelper keeps the original input and passes isOrdered to the engine
         // as false.
         if (orderedSourceAsc != null) {
            isOrdered = true;
            groupingSource = orderedSourceAsc;
         }
         Collator collator = context.getSettings().getCollator();
         SourceIdentifier alias = source.getAlias();
         // The input is evaluated before the column expressions, and the chosen input, ordered or
         // not, is the one evaluated.
         ISourceEngine engine = context.evaluate(groupingSource);
         ImmutableList<SourceIdentifier> columnNames = source.getColumns().getColumnNames();
         // Output names are kept as given, and each output expression is evaluated in order, so
         // index i of the names matches index i of the evaluated expressions.
         OrderedColumns columns = Sources.orderedColumns(columnNames,
               StreamSupport.stream(source.getColumns().getColumnExpressions()).map(context::evaluate)
                     .collect(Collectors.toList()));
         ImmutableList<SourceIdentifier> groupByColumnNames = source.getGroupByColumns().getColumnNames();
         OrderedColumns groupByColumns = Sources.orderedColumns(groupByColumnNames,
               StreamSupport.stream(source.getGroupByColumns().getColumnExpressions()).map(
                     context::evaluate).collect(Collectors.toList()));
         return new GroupBySourceEngine(collator, alias, engine, columns, groupByColumns, isOrdered);
      }
   }

   @Override
   public Class<SimpleGroupBySource> evaluableType() {
      return SimpleGroupBySource.class;
   }
}
