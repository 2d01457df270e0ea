package com._1c.dmf.sqlframework.visitor;

import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlOperator;
import com._1c.dmf.sql.SqlQuery;
import com._1c.dmf.sql.SqlType;
import com._1c.dmf.sql.TableSource;
import com._1c.dmf.sql.expressions.CaseSqlExpression;
import com._1c.dmf.sql.expressions.OperationSqlExpression;
import com._1c.dmf.sql.expressions.QuerySqlExpression;
import com._1c.dmf.sql.expressions.SqlExpressions;
import com._1c.dmf.sql.operators.AlterTableOperator;
import com._1c.dmf.sql.operators.ColumnAssignment;
import com._1c.dmf.sql.operators.ColumnDefinition;
import com._1c.dmf.sql.operators.CreateTableOperator;
import com._1c.dmf.sql.operators.JoinedTable;
import com._1c.dmf.sql.operators.OrderItem;
import com._1c.dmf.sql.operators.SortOrder;
import com._1c.dmf.sql.operators.SqlOperators;
import com._1c.dmf.sql.operators.TableDescription;
import com.e1c.annotations.Nullable;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the module com._1c.dmf.sqlframework, which can't be had: rebuilds the SQL tree from
 * its visited parts; a subclass that changes the result for one kind of node changes those nodes
 * only. A column keeps pointing at its table source: when that table source has been rebuilt by this
 * visitor, the column points at the rebuilt one. A rebuilt table source keeps the origin of the one it
 * was built from (see {@link TableSource#getOrigin()}).
 */
public class CloneSqlVisitor extends AbstractSqlVisitor<SqlIdentifier, SqlType, SqlExpression, SqlOperator,
        TableSource, ColumnDefinition, AlterTableOperator.AlterTableAction, CreateTableOperator.TableConstraint> {

    private final Map<TableSource, TableSource> rebuiltTableSources = new IdentityHashMap<>();

    @Override
    public TableSource visit(TableSource tableSource) {
        TableSource result = super.visit(tableSource);
        if (result != tableSource) {
            result.setOrigin(tableSource);
        }
        rebuiltTableSources.put(tableSource, result);
        return result;
    }

    @Override
    protected SqlIdentifier visitSqlIdentifier(SqlIdentifier identifier) {
        return identifier;
    }

    @Override
    protected SqlType visitSqlType(SqlType sqlType) {
        return sqlType;
    }

    @Override
    protected SqlExpression visitConstantSqlExpression(@Nullable SqlType visitedType, @Nullable Object value) {
        return SqlExpressions.constant(visitedType, value);
    }

    @Override
    protected SqlExpression visitParamSqlExpression(SqlIdentifier visitedParamName) {
        return SqlExpressions.param(visitedParamName);
    }

    @Override
    protected SqlExpression visitColumnSqlExpression(TableSource tableSource, SqlIdentifier visitedColumnName) {
        TableSource rebuilt = rebuiltTableSources.get(tableSource);
        return SqlExpressions.column(rebuilt == null ? tableSource : rebuilt, visitedColumnName);
    }

    @Override
    protected SqlExpression visitCastSqlExpression(SqlExpression visitedOperand, SqlType visitedType) {
        return SqlExpressions.cast(visitedOperand, visitedType);
    }

    @Override
    protected SqlExpression visitCaseSqlExpression(@Nullable SqlExpression visitedOperand,
            List<SqlExpression> visitedConditions, List<SqlExpression> visitedResults,
            @Nullable SqlExpression visitedElseResult) {
        List<CaseSqlExpression.When> whens = new ArrayList<>();
        for (int i = 0; i < visitedConditions.size(); i++) {
            whens.add(SqlExpressions.when(visitedConditions.get(i), visitedResults.get(i)));
        }
        return visitedOperand == null
                ? SqlExpressions.case_(visitedElseResult == null ? null : SqlExpressions.else_(visitedElseResult), whens)
                : SqlExpressions.case_(visitedOperand, visitedElseResult, whens);
    }

    @Override
    protected SqlExpression visitOperationSqlExpression(OperationSqlExpression expression,
            List<SqlExpression> visitedOperands) {
        return expression.withOperands(visitedOperands);
    }

    @Override
    protected SqlExpression visitQuerySqlExpression(QuerySqlExpression expression,
            @Nullable SqlExpression visitedOperand, SqlOperator visitedQuery) {
        return expression.with(visitedOperand, (SqlQuery) visitedQuery);
    }

    @Override
    protected SqlOperator visitSelectOperator(List<SqlIdentifier> visitedColumnNames,
            List<SqlExpression> visitedExpressions, @Nullable TableDescription into, TableSource visitedTableSource,
            @Nullable SqlExpression visitedWhere, List<SqlExpression> visitedGroupBy,
            @Nullable SqlExpression visitedHaving, List<SqlExpression> visitedOrderItems, List<SortOrder> sortOrders,
            boolean distinct, @Nullable Integer limit, @Nullable Integer skip) {
        ImmutableList.Builder<ColumnAssignment> selectList = ImmutableList.builder();
        for (int i = 0; i < visitedColumnNames.size(); i++) {
            selectList.add(SqlOperators.assign(visitedColumnNames.get(i), visitedExpressions.get(i)));
        }
        ImmutableList.Builder<OrderItem> orderBy = ImmutableList.builder();
        for (int i = 0; i < visitedOrderItems.size(); i++) {
            orderBy.add(SqlOperators.order(visitedOrderItems.get(i), sortOrders.get(i)));
        }
        return into == null
                ? SqlOperators.select(selectList.build(), visitedTableSource, visitedWhere,
                        SqlOperators.groupBy(visitedGroupBy), visitedHaving, orderBy.build(), distinct, limit, skip)
                : SqlOperators.select(selectList.build(), into, visitedTableSource, visitedWhere,
                        SqlOperators.groupBy(visitedGroupBy), visitedHaving, orderBy.build(), distinct, limit, skip);
    }

    @Override
    protected SqlOperator visitCombinationQuery(SqlOperator visitedLeft, SqlOperator visitedRight, boolean all) {
        SqlQuery left = (SqlQuery) visitedLeft;
        return all ? left.unionAll((SqlQuery) visitedRight) : left.union((SqlQuery) visitedRight);
    }

    @Override
    protected SqlOperator visitInsertOperator(TableDescription table, List<SqlIdentifier> visitedColumns,
            List<SqlExpression> visitedValues) {
        return SqlOperators.insert(table, visitedColumns, visitedValues);
    }

    @Override
    protected SqlOperator visitCreateTableOperator(TableDescription table, List<SqlIdentifier> visitedColumnNames,
            List<ColumnDefinition> visitedDefinitions, List<CreateTableOperator.TableConstraint> visitedConstraints,
            boolean ifNotExists) {
        ImmutableList.Builder<com._1c.dmf.sql.operators.Column> columns = ImmutableList.builder();
        for (int i = 0; i < visitedColumnNames.size(); i++) {
            columns.add(SqlOperators.column(visitedColumnNames.get(i), visitedDefinitions.get(i)));
        }
        return SqlOperators.createTable(table, columns.build(), visitedConstraints, ifNotExists);
    }

    @Override
    protected SqlOperator visitDropTableOperator(TableDescription table, boolean ifExists) {
        return SqlOperators.dropTable(table, ifExists);
    }

    @Override
    protected SqlOperator visitAlterTableOperator(TableDescription table,
            List<AlterTableOperator.AlterTableAction> visitedActions) {
        return SqlOperators.alterTable(table, visitedActions);
    }

    @Override
    protected TableSource visitTableReference(@Nullable SqlIdentifier visitedAlias, TableDescription table) {
        return SqlOperators.table(visitedAlias, table);
    }

    @Override
    protected TableSource visitSubQueryTableSource(SqlOperator visitedQuery) {
        return SqlOperators.from((SqlQuery) visitedQuery);
    }

    @Override
    protected TableSource visitJoinedTable(TableSource visitedLeft, JoinedTable.JoinType joinType,
            TableSource visitedRight, @Nullable SqlExpression visitedCondition) {
        return SqlOperators.join(visitedLeft, joinType, visitedRight, visitedCondition);
    }

    @Override
    protected TableSource visitDual() {
        return SqlOperators.dual();
    }

    @Override
    protected ColumnDefinition visitColumnDefinition(SqlType visitedType, boolean nullable) {
        return SqlOperators.columnDefinition(visitedType, nullable);
    }

    @Override
    protected AlterTableOperator.AlterTableAction visitAddColumnAction(SqlIdentifier visitedColumnName,
            ColumnDefinition visitedDefinition) {
        return SqlOperators.addColumn(SqlOperators.column(visitedColumnName, visitedDefinition));
    }

    @Override
    protected CreateTableOperator.TableConstraint visitPrimaryKeyConstraint(List<SqlIdentifier> visitedColumns) {
        return SqlOperators.primaryKey(visitedColumns);
    }
}
