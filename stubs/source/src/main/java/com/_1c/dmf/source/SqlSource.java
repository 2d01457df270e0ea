package com._1c.dmf.source;

import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlQuery;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: the rows of a SQL query run on
 * the SQL source with the given id; parameters take their values from the outer row.
 */
public final class SqlSource extends AliasedSource {

    private final SqlQuery sqlQuery;
    private final ImmutableList<Class<?>> columnClasses;
    private final ImmutableList<ParamInfo> params;
    private final SqlSourceId sqlSourceId;

    SqlSource(SourceIdentifier alias,
            SqlQuery sqlQuery,
            List<? extends Class<?>> columnClasses,
            List<? extends ParamInfo> params,
            SqlSourceId sqlSourceId) {
        super(alias);
        this.sqlQuery = Preconditions.checkNotNull(sqlQuery, "sqlQuery must not be null");
        this.columnClasses = ImmutableList.copyOf(Preconditions.checkNotNull(columnClasses,
                "columnClasses must not be null"));
        this.params = ImmutableList.copyOf(Preconditions.checkNotNull(params, "params must not be null"));
        this.sqlSourceId = Preconditions.checkNotNull(sqlSourceId, "sqlSourceId must not be null");
    }

    public SqlQuery getSqlQuery() {
        return sqlQuery;
    }

    public ImmutableList<Class<?>> getColumnClasses() {
        return columnClasses;
    }

    public ImmutableList<ParamInfo> getParams() {
        return params;
    }

    public SqlSourceId getSqlSourceId() {
        return sqlSourceId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        SqlSource other = (SqlSource) obj;
        return getAlias().equals(other.getAlias())
                && sqlQuery.equals(other.sqlQuery)
                && columnClasses.equals(other.columnClasses)
                && params.equals(other.params)
                && sqlSourceId.equals(other.sqlSourceId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), getAlias(), sqlQuery, columnClasses, params, sqlSourceId);
    }

    /**
     * A query parameter together with the expression (over the outer row) that supplies its value.
     */
    public static final class ParamInfo {

        private final SqlIdentifier sqlParamName;
        private final SourceExpression fromExternal;

        ParamInfo(SqlIdentifier sqlParamName, SourceExpression fromExternal) {
            this.sqlParamName = Preconditions.checkNotNull(sqlParamName, "sqlParamName must not be null");
            this.fromExternal = Preconditions.checkNotNull(fromExternal, "fromExternal must not be null");
        }

        public SqlIdentifier getSqlParamName() {
            return sqlParamName;
        }

        public SourceExpression getFromExternal() {
            return fromExternal;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ParamInfo)) {
                return false;
            }
            ParamInfo other = (ParamInfo) obj;
            return sqlParamName.equals(other.sqlParamName) && fromExternal.equals(other.fromExternal);
        }

        @Override
        public int hashCode() {
            return Objects.hash(sqlParamName, fromExternal);
        }
    }
}
