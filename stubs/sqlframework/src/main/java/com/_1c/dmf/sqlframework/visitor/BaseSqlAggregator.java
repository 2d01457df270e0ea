package com._1c.dmf.sqlframework.visitor;

import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlType;
import com._1c.dmf.sql.TableSource;
import com._1c.dmf.sql.expressions.OperationSqlExpression;
import com._1c.dmf.sql.expressions.QuerySqlExpression;
import com._1c.dmf.sql.operators.JoinedTable;
import com._1c.dmf.sql.operators.SortOrder;
import com._1c.dmf.sql.operators.TableDescription;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;

import java.util.List;

import java8.util.function.BinaryOperator;

/**
 * Stand-in for the module com._1c.dmf.sqlframework, which can't be had: folds the SQL tree into one
 * value. Leaves (identifiers, types, constants, columns, DUAL, tables) give the identity; every other
 * node combines the results of its parts, in the order they are written in SQL, starting from the
 * identity. Subclasses override the methods of the nodes they count.
 */
public abstract class BaseSqlAggregator<T> extends AbstractSqlVisitor<T, T, T, T, T, T, T, T> {

    private final T identity;
    private final BinaryOperator<T> accumulator;

    protected BaseSqlAggregator(@Nullable T identity, BinaryOperator<T> accumulator) {
        this.identity = identity;
        this.accumulator = Preconditions.checkNotNull(accumulator, "accumulator must not be null");
    }

    public T getIdentity() {
        return identity;
    }

    public BinaryOperator<T> getAccumulator() {
        return accumulator;
    }

    @SafeVarargs
    private T fold(List<T>... values) {
        T result = identity;
        for (List<T> list : values) {
            for (T value : list) {
                result = accumulator.apply(result, value);
            }
        }
        return result;
    }

    /**
     * @return the identity combined with each of the values in order; null stands for a missing part
     *         and is skipped
     */
    @SafeVarargs
    private T fold(@Nullable T... values) {
        T result = identity;
        for (T value : values) {
            if (value != null) {
                result = accumulator.apply(result, value);
            }
        }
        return result;
    }

    @Override
    protected T visitSqlIdentifier(SqlIdentifier identifier) {
        return identity;
    }

    @Override
    protected T visitSqlType(SqlType sqlType) {
        return identity;
    }

    @Override
    protected T visitConstantSqlExpression(@Nullable T visitedType, @Nullable Object value) {
        return identity;
    }

    @Override
    protected T visitParamSqlExpression(T visitedParamName) {
        return visitedParamName;
    }

    @Override
    protected T visitColumnSqlExpression(TableSource tableSource, T visitedColumnName) {
        return identity;
    }

    @Override
    protected T visitCastSqlExpression(T visitedOperand, T visitedType) {
        return fold(visitedOperand, visitedType);
    }

    @Override
    protected T visitCaseSqlExpression(@Nullable T visitedOperand, List<T> visitedConditions, List<T> visitedResults,
            @Nullable T visitedElseResult) {
        T result = fold(visitedOperand);
        for (int i = 0; i < visitedConditions.size(); i++) {
            result = accumulator.apply(accumulator.apply(result, visitedConditions.get(i)), visitedResults.get(i));
        }
        return visitedElseResult == null ? result : accumulator.apply(result, visitedElseResult);
    }

    @Override
    protected T visitOperationSqlExpression(OperationSqlExpression expression, List<T> visitedOperands) {
        return fold(visitedOperands);
    }

    @Override
    protected T visitQuerySqlExpression(QuerySqlExpression expression, @Nullable T visitedOperand, T visitedQuery) {
        return fold(visitedOperand, visitedQuery);
    }

    @Override
    protected T visitSelectOperator(List<T> visitedColumnNames, List<T> visitedExpressions,
            @Nullable TableDescription into, T visitedTableSource, @Nullable T visitedWhere, List<T> visitedGroupBy,
            @Nullable T visitedHaving, List<T> visitedOrderItems, List<SortOrder> sortOrders, boolean distinct,
            @Nullable Integer limit, @Nullable Integer skip) {
        T result = fold(visitedExpressions);
        result = accumulator.apply(result, visitedTableSource);
        result = visitedWhere == null ? result : accumulator.apply(result, visitedWhere);
        for (T item : visitedGroupBy) {
            result = accumulator.apply(result, item);
        }
        result = visitedHaving == null ? result : accumulator.apply(result, visitedHaving);
        for (T item : visitedOrderItems) {
            result = accumulator.apply(result, item);
        }
        return result;
    }

    @Override
    protected T visitCombinationQuery(T visitedLeft, T visitedRight, boolean all) {
        return fold(visitedLeft, visitedRight);
    }

    @Override
    protected T visitInsertOperator(TableDescription table, List<T> visitedColumns, List<T> visitedValues) {
        return fold(visitedColumns, visitedValues);
    }

    @Override
    protected T visitCreateTableOperator(TableDescription table, List<T> visitedColumnNames,
            List<T> visitedDefinitions, List<T> visitedConstraints, boolean ifNotExists) {
        return fold(visitedDefinitions, visitedConstraints);
    }

    @Override
    protected T visitDropTableOperator(TableDescription table, boolean ifExists) {
        return identity;
    }

    @Override
    protected T visitAlterTableOperator(TableDescription table, List<T> visitedActions) {
        return fold(visitedActions);
    }

    @Override
    protected T visitTableReference(@Nullable T visitedAlias, TableDescription table) {
        return identity;
    }

    @Override
    protected T visitSubQueryTableSource(T visitedQuery) {
        return visitedQuery;
    }

    @Override
    protected T visitJoinedTable(T visitedLeft, JoinedTable.JoinType joinType, T visitedRight,
            @Nullable T visitedCondition) {
        return fold(visitedLeft, visitedRight, visitedCondition);
    }

    @Override
    protected T visitDual() {
        return identity;
    }

    @Override
    protected T visitColumnDefinition(T visitedType, boolean nullable) {
        return visitedType;
    }

    @Override
    protected T visitAddColumnAction(T visitedColumnName, T visitedDefinition) {
        return visitedDefinition;
    }

    @Override
    protected T visitPrimaryKeyConstraint(List<T> visitedColumns) {
        return identity;
    }
}
