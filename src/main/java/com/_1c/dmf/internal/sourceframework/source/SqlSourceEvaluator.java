/*
 * Builds an engine that runs this source's SQL query. It uses the executor registered under the
 * source's SQL source id, the declared column classes, and a constant creator chosen by that id's
 * database type. Each query parameter keeps its SQL name and is bound to an evaluated external
 * expression.
 */
package com._1c.dmf.internal.sourceframework.source;

import com._1c.dmf.internal.sourceframework.CommonConstantCreator;
import com._1c.dmf.internal.sourceframework.ISourceEngine;
import com._1c.dmf.internal.sourceframework.ISourceEvaluationContext;
import com._1c.dmf.internal.sourceframework.ISourceEvaluator;
import com._1c.dmf.internal.sourceframework.SqlSourceEngine;
import com._1c.dmf.source.SqlSource;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public class SqlSourceEvaluator implements ISourceEvaluator<SqlSource> {

    @Override
    public ISourceEngine evaluate(SqlSource source, ISourceEvaluationContext context) {
        // The same SQL source id selects both the executor and the database type, so the two
        // always come from the same registration.
        return new SqlSourceEngine(source.getAlias(), context.getSqlExecutors().get(source.getSqlSourceId()),
                source.getSqlQuery(),
                source.getColumnClasses(),
                StreamSupport.stream(source.getParams()).map(
                        p -> new SqlSourceEngine.ParamInfo(p.getSqlParamName(),
                                context.evaluate(p.getFromExternal()))).collect(Collectors.toList()),
                CommonConstantCreator.getConstantCreator(context.getDbType(source.getSqlSourceId())));
    }

    @Override
    public Class<SqlSource> evaluableType() {
        return SqlSource.class;
    }

}
