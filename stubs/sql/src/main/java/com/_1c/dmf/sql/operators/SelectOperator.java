package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlQuery;
import com._1c.dmf.sql.TableSource;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: SELECT [DISTINCT] list [INTO table]
 * FROM tableSource [WHERE] [GROUP BY] [HAVING] [ORDER BY] [LIMIT] [OFFSET]. With INTO, running it
 * creates the table from the rows.
 */
public final class SelectOperator extends SqlQuery {

    private final ImmutableList<ColumnAssignment> selectList;
    @Nullable
    private final TableDescription into;
    private final TableSource tableSource;
    @Nullable
    private final SqlExpression whereCondition;
    private final ImmutableList<SqlExpression> groupBy;
    @Nullable
    private final SqlExpression having;
    private final ImmutableList<OrderItem> orderBy;
    private final boolean distinct;
    @Nullable
    private final Integer limit;
    @Nullable
    private final Integer skip;

    SelectOperator(List<ColumnAssignment> selectList, @Nullable TableDescription into, TableSource tableSource,
            @Nullable SqlExpression whereCondition, @Nullable GroupBy groupBy, @Nullable SqlExpression having,
            @Nullable List<OrderItem> orderBy, boolean distinct, @Nullable Integer limit, @Nullable Integer skip) {
        this.selectList = ImmutableList.copyOf(selectList);
        this.into = into;
        this.tableSource = Preconditions.checkNotNull(tableSource, "tableSource must not be null");
        this.whereCondition = whereCondition;
        this.groupBy = groupBy == null ? ImmutableList.of() : groupBy.getExpressions();
        this.having = having;
        this.orderBy = orderBy == null ? ImmutableList.of() : ImmutableList.copyOf(orderBy);
        this.distinct = distinct;
        this.limit = limit;
        this.skip = skip;
        Preconditions.checkArgument(!this.selectList.isEmpty(), "select list must not be empty");
        Preconditions.checkArgument(limit == null || limit >= 0, "limit must not be negative");
        Preconditions.checkArgument(skip == null || skip >= 0, "skip must not be negative");
    }

    @Override
    public List<SqlIdentifier> getColumns() {
        return Lists.newArrayList(Lists.transform(selectList, ColumnAssignment::getColumnName));
    }

    public ImmutableList<ColumnAssignment> getSelectList() {
        return selectList;
    }

    /**
     * @return the table that running the query creates, or null
     */
    @Nullable
    public TableDescription getInto() {
        return into;
    }

    public TableSource getTableSource() {
        return tableSource;
    }

    @Nullable
    public SqlExpression getWhereCondition() {
        return whereCondition;
    }

    public ImmutableList<SqlExpression> getGroupBy() {
        return groupBy;
    }

    @Nullable
    public SqlExpression getHaving() {
        return having;
    }

    public ImmutableList<OrderItem> getOrderBy() {
        return orderBy;
    }

    public boolean isDistinct() {
        return distinct;
    }

    @Nullable
    public Integer getLimit() {
        return limit;
    }

    @Nullable
    public Integer getSkip() {
        return skip;
    }

    @Override
    protected Object[] parts() {
        return new Object[] { selectList, into, tableSource, whereCondition, groupBy, having, orderBy, distinct, limit,
                skip };
    }
}
