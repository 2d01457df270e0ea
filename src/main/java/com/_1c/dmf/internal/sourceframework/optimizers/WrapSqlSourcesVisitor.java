/*
 * Wraps every SQL source reached by the visit in a SqlSourceWrapper carrying the database type
 * that the context reports for its SqlSourceId, and records each wrapper by alias in a map
 * supplied from outside. The superclass visit runs first, so the wrapper encloses whatever source
 * it returns. setAliasToSource must be called before any visit; otherwise aliasToSource is null
 * and the put throws NullPointerException.
 */
package com._1c.dmf.internal.sourceframework.optimizers;

import com._1c.dmf.internal.sourceframework.ISourceBaseContext;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.SqlSource;
import com._1c.dmf.source.SqlSourceId;
import com._1c.dmf.sourceframework.visitor.AbstractSourceVisitor;
import com._1c.dmf.sql.SqlOperator;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;

public class WrapSqlSourcesVisitor
    extends NonCloningSqlSourceVisitor
    implements IAliasToSourceDependent
{
    private final ISourceBaseContext context;
    /**
     * Owned by the caller; this visitor only adds entries to it.
     */
    private Map<SourceIdentifier, SqlSourceWrapper> aliasToSource;

    WrapSqlSourcesVisitor(ISourceBaseContext context)
    {
        Preconditions.checkNotNull(context, "context must not be null");
        this.context = context;
    }

    @Override
    protected Source visitSqlSource(SourceIdentifier alias, SqlOperator visitedSelectQuery,
        List<Class<?>> columnClasses, List<AbstractSourceVisitor.VisitedParamInfo<SourceExpression>> params,
        SqlSourceId sqlSourceId)
    {
        SqlSourceWrapper wrappedSource =
            SqlSourceWrapper.wrap(
                (SqlSource) super.visitSqlSource(alias, visitedSelectQuery, columnClasses, params, sqlSourceId),
                this.context.getDbType(sqlSourceId));
        // Shares the wrapper with the map's owner; a repeated alias replaces the earlier entry
        // under Map.put semantics.
        this.aliasToSource.put(alias, wrappedSource);
        return wrappedSource;
    }

    @Override
    public void setAliasToSource(Map<SourceIdentifier, SqlSourceWrapper> aliasToSource)
    {
        this.aliasToSource = aliasToSource;
    }
}
