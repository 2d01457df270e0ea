package com._1c.dmf.internal.sourceframework.optimizers;

import com._1c.dmf.source.CreateTemporarySqlTableSource;
import com._1c.dmf.source.CreateTemporaryTableSource;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SqlSource;
import com._1c.dmf.sourceframework.visitor.SqlSourceAggregator;
import com._1c.dmf.sqlframework.visitor.BaseSqlAggregator;

abstract class VoidSourceAggregator extends SqlSourceAggregator<Void> {
  protected VoidSourceAggregator() {
    super(new BaseSqlAggregator<Void>(null, (a, b) -> null) { });
  }

  @Override
  public Void visit(Source source) {
    // SQL-backed and temporary-table sources are leaves here: their inner structure is not
    // scanned, so no column usages come from inside them; only the parameters of a SQL source,
    // whose values come from the outer row, are visited.
    if (source instanceof SqlSource) {
      for (SqlSource.ParamInfo param : ((SqlSource) source).getParams()) {
        visit(param.getFromExternal());
      }
    }
    if (source instanceof SqlSource || source instanceof SqlSourceWrapper
        || source instanceof CreateTemporarySqlTableSource
        || source instanceof CreateTemporaryTableSource) {
      return null;
    } else {
      return super.visit(source);
    }
  }
}
