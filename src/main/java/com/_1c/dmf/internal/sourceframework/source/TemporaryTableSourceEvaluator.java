/*
 * Evaluates a temporary table held in the context. It combines an empty engine that carries the
 * column list under this source's alias with the engine the context returns for the table name.
 * Sources that still carry an SQL source id are rejected.
 */
package com._1c.dmf.internal.sourceframework.source;

import com._1c.dmf.internal.sourceframework.CombinedSourcesEngine;
import com._1c.dmf.internal.sourceframework.EmptySourceEngine;
import com._1c.dmf.internal.sourceframework.ISourceEngine;
import com._1c.dmf.internal.sourceframework.ISourceEvaluationContext;
import com._1c.dmf.internal.sourceframework.ISourceEvaluator;
import com._1c.dmf.source.SourceException;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.TemporaryTableSource;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com._1c.dmf.source.expression.SourceExpressions;
import com.google.common.collect.ImmutableList;

public class TemporaryTableSourceEvaluator implements ISourceEvaluator<TemporaryTableSource> {
    @Override
    public ISourceEngine evaluate(TemporaryTableSource source, ISourceEvaluationContext context) {
        // A non-null SQL source id means the table lives in a database, so evaluation stops with a
        // SourceException.
        if (source.getSqlSourceId() != null) {
            throw new SourceException(
                    "Temporary sql table source should be replaced with TableSource before evaluation");
        }
        // One column per declared column class, each qualified by this source's alias and kept in
        // declared order.
        ImmutableList.Builder<ColumnSourceExpression> columns = ImmutableList
                .builderWithExpectedSize(source.getColumnClasses().size());
        for (SourceIdentifier columnName : source.getColumnClasses().getColumnNames()) {
            columns.add(SourceExpressions.column(source.getAlias(), columnName));
        }
        // The same combining engine is used by UnionSourceEvaluator for a two-member UNION ALL,
        // here with an empty engine that contributes the columns.
        return new CombinedSourcesEngine(source.getAlias(),
                new EmptySourceEngine(columns.build()),
                context.getTemporaryTable(source.getTemporaryTableName()));
    }

    @Override
    public Class<TemporaryTableSource> evaluableType() {
        return TemporaryTableSource.class;
    }
}
