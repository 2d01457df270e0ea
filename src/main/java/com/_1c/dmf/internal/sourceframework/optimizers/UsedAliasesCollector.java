/*
 * Walks a source tree and collects the alias of every source that some aliased column expression
 * reads from, so the result is the set of aliases actually referenced; column names are dropped.
 */
package com._1c.dmf.internal.sourceframework.optimizers;

import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.sourceframework.visitor.SqlSourceAggregator;
import com._1c.dmf.sqlframework.visitor.BaseSqlAggregator;
import com.google.common.collect.Sets;

import java.util.Set;

class UsedAliasesCollector extends SqlSourceAggregator<Void> {

  private final Set<SourceIdentifier> usedAliases;

  UsedAliasesCollector() {
    // The SQL-side aggregator is built with a null value and a combiner that always yields null,
    // so results carry nothing and only the usedAliases side effect matters.
    super(new BaseSqlAggregator<Void>(null, (a, b) -> null) { });

    usedAliases = Sets.newHashSet();
  }
  
  public Set<SourceIdentifier> getUsedAliases() {
    return usedAliases;
  }

  @Override
  protected Void visitAliasedColumnSourceExpression(
      SourceIdentifier sourceAlias, 
      SourceIdentifier columnName) {
    usedAliases.add(sourceAlias);
    
    return null;
  }
}
