package com._1c.dmf.sqlframework.visitor;

import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlOperator;
import com._1c.dmf.sql.SqlType;
import com._1c.dmf.sql.TableSource;
import com._1c.dmf.sql.expressions.CaseSqlExpression;
import com._1c.dmf.sql.expressions.CastSqlExpression;
import com._1c.dmf.sql.expressions.ColumnSqlExpression;
import com._1c.dmf.sql.expressions.ConstantSqlExpression;
import com._1c.dmf.sql.expressions.OperationSqlExpression;
import com._1c.dmf.sql.expressions.ParamSqlExpression;
import com._1c.dmf.sql.expressions.QuerySqlExpression;
import com._1c.dmf.sql.operators.AlterTableOperator;
import com._1c.dmf.sql.operators.Column;
import com._1c.dmf.sql.operators.ColumnDefinition;
import com._1c.dmf.sql.operators.CombinationQuery;
import com._1c.dmf.sql.operators.CreateTableOperator;
import com._1c.dmf.sql.operators.DropTableOperator;
import com._1c.dmf.sql.operators.Dual;
import com._1c.dmf.sql.operators.InsertOperator;
import com._1c.dmf.sql.operators.JoinedTable;
import com._1c.dmf.sql.operators.OrderItem;
import com._1c.dmf.sql.operators.SelectOperator;
import com._1c.dmf.sql.operators.SortOrder;
import com._1c.dmf.sql.operators.SubQueryTableSource;
import com._1c.dmf.sql.operators.TableDescription;
import com._1c.dmf.sql.operators.TableReference;
import com.e1c.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Stand-in for the module com._1c.dmf.sqlframework, which can't be had: walks the SQL tree. Each
 * {@code visit} method visits the parts of a node first and hands the results to the abstract method
 * of the node's kind. Type parameters: the results for identifiers (SI), types (ST), expressions (E),
 * statements and queries (O), table sources (TS), column definitions (CD), ALTER TABLE actions (AA)
 * and table constraints (TC).
 */
public abstract class AbstractSqlVisitor<SI, ST, E, O, TS, CD, AA, TC> {

    public SI visit(SqlIdentifier identifier) {
        return visitSqlIdentifier(identifier);
    }

    public ST visit(SqlType sqlType) {
        return visitSqlType(sqlType);
    }

    public E visit(SqlExpression expression) {
        if (expression instanceof ConstantSqlExpression) {
            ConstantSqlExpression constant = (ConstantSqlExpression) expression;
            return visitConstantSqlExpression(constant.getType() == null ? null : visit(constant.getType()),
                    constant.getValue());
        } else if (expression instanceof ParamSqlExpression) {
            return visitParamSqlExpression(visit(((ParamSqlExpression) expression).getName()));
        } else if (expression instanceof ColumnSqlExpression) {
            ColumnSqlExpression column = (ColumnSqlExpression) expression;
            return visitColumnSqlExpression(column.getTableSource(), visit(column.getColumnName()));
        } else if (expression instanceof CastSqlExpression) {
            CastSqlExpression cast = (CastSqlExpression) expression;
            return visitCastSqlExpression(visit(cast.getOperand()), visit(cast.getType()));
        } else if (expression instanceof CaseSqlExpression) {
            CaseSqlExpression caseExpression = (CaseSqlExpression) expression;
            E operand = visitNullable(caseExpression.getOperand());
            List<E> conditions = new ArrayList<>();
            List<E> results = new ArrayList<>();
            for (CaseSqlExpression.When when : caseExpression.getWhens()) {
                conditions.add(visit(when.getBooleanExpression()));
                results.add(visit(when.getResultExpression()));
            }
            return visitCaseSqlExpression(operand, conditions, results,
                    visitNullable(caseExpression.getElseResultExpression()));
        } else if (expression instanceof QuerySqlExpression) {
            QuerySqlExpression queryExpression = (QuerySqlExpression) expression;
            E operand = visitNullable(queryExpression.getOperand());
            return visitQuerySqlExpression(queryExpression, operand, visit(queryExpression.getQuery()));
        } else if (expression instanceof OperationSqlExpression) {
            OperationSqlExpression operation = (OperationSqlExpression) expression;
            return visitOperationSqlExpression(operation, map(operation.getOperands(), this::visit));
        }
        throw new IllegalArgumentException("Unknown SQL expression " + expression);
    }

    public O visit(SqlOperator operator) {
        if (operator instanceof SelectOperator) {
            SelectOperator select = (SelectOperator) operator;
            // The FROM clause is visited first, as the other clauses refer to its table sources.
            TS tableSource = visit(select.getTableSource());
            List<SI> columnNames = map(select.getSelectList(), a -> visit(a.getColumnName()));
            List<E> expressions = map(select.getSelectList(), a -> visit(a.getExpression()));
            E where = visitNullable(select.getWhereCondition());
            List<E> groupBy = map(select.getGroupBy(), this::visit);
            E having = visitNullable(select.getHaving());
            List<E> orderItems = map(select.getOrderBy(), o -> visit(o.getItem()));
            return visitSelectOperator(columnNames, expressions, select.getInto(), tableSource, where, groupBy, having,
                    orderItems, map(select.getOrderBy(), OrderItem::getSortOrder), select.isDistinct(),
                    select.getLimit(), select.getSkip());
        } else if (operator instanceof CombinationQuery) {
            CombinationQuery combination = (CombinationQuery) operator;
            O left = visit(combination.getLeft());
            return visitCombinationQuery(left, visit(combination.getRight()), combination.isAll());
        } else if (operator instanceof InsertOperator) {
            InsertOperator insert = (InsertOperator) operator;
            return visitInsertOperator(insert.getTable(), map(insert.getColumns(), this::visit),
                    map(insert.getValues(), this::visit));
        } else if (operator instanceof CreateTableOperator) {
            CreateTableOperator create = (CreateTableOperator) operator;
            return visitCreateTableOperator(create.getTable(), map(create.getColumns(), c -> visit(c.getName())),
                    map(create.getColumns(), c -> visit(c.getDefinition())),
                    map(create.getConstraints(), this::visit), create.isIfNotExists());
        } else if (operator instanceof DropTableOperator) {
            DropTableOperator drop = (DropTableOperator) operator;
            return visitDropTableOperator(drop.getTable(), drop.isIfExists());
        } else if (operator instanceof AlterTableOperator) {
            AlterTableOperator alter = (AlterTableOperator) operator;
            return visitAlterTableOperator(alter.getTable(), map(alter.getActions(), this::visit));
        }
        throw new IllegalArgumentException("Unknown SQL operator " + operator);
    }

    public TS visit(TableSource tableSource) {
        if (tableSource instanceof TableReference) {
            TableReference table = (TableReference) tableSource;
            return visitTableReference(table.getAlias() == null ? null : visit(table.getAlias()), table.getTable());
        } else if (tableSource instanceof SubQueryTableSource) {
            return visitSubQueryTableSource(visit(((SubQueryTableSource) tableSource).getQuery()));
        } else if (tableSource instanceof JoinedTable) {
            JoinedTable join = (JoinedTable) tableSource;
            TS left = visit(join.getLeft());
            TS right = visit(join.getRight());
            return visitJoinedTable(left, join.getJoinType(), right, visitNullable(join.getCondition()));
        } else if (tableSource instanceof Dual) {
            return visitDual();
        }
        throw new IllegalArgumentException("Unknown SQL table source " + tableSource);
    }

    public CD visit(ColumnDefinition definition) {
        return visitColumnDefinition(visit(definition.getType()), definition.isNullable());
    }

    public AA visit(AlterTableOperator.AlterTableAction action) {
        Column column = action.getAddedColumn();
        return visitAddColumnAction(visit(column.getName()), visit(column.getDefinition()));
    }

    public TC visit(CreateTableOperator.TableConstraint constraint) {
        return visitPrimaryKeyConstraint(map(constraint.getPrimaryKey(), this::visit));
    }

    protected abstract SI visitSqlIdentifier(SqlIdentifier identifier);

    protected abstract ST visitSqlType(SqlType sqlType);

    /**
     * @param visitedType
     *            null for a constant typed by the class of its value
     */
    protected abstract E visitConstantSqlExpression(@Nullable ST visitedType, @Nullable Object value);

    protected abstract E visitParamSqlExpression(SI visitedParamName);

    /**
     * @param tableSource
     *            the table source the column belongs to, not visited: it is visited where it stands
     *            in a FROM clause
     */
    protected abstract E visitColumnSqlExpression(TableSource tableSource, SI visitedColumnName);

    protected abstract E visitCastSqlExpression(E visitedOperand, ST visitedType);

    /**
     * @param visitedOperand
     *            the operand of CASE operand WHEN value ..., or null for CASE WHEN condition ...
     * @param visitedConditions
     *            conditions (or values) of the WHENs, in order
     * @param visitedResults
     *            results of the WHENs, in order
     */
    protected abstract E visitCaseSqlExpression(@Nullable E visitedOperand, List<E> visitedConditions,
            List<E> visitedResults, @Nullable E visitedElseResult);

    protected abstract E visitOperationSqlExpression(OperationSqlExpression expression, List<E> visitedOperands);

    protected abstract E visitQuerySqlExpression(QuerySqlExpression expression, @Nullable E visitedOperand,
            O visitedQuery);

    protected abstract O visitSelectOperator(List<SI> visitedColumnNames, List<E> visitedExpressions,
            @Nullable TableDescription into, TS visitedTableSource, @Nullable E visitedWhere, List<E> visitedGroupBy,
            @Nullable E visitedHaving, List<E> visitedOrderItems, List<SortOrder> sortOrders, boolean distinct,
            @Nullable Integer limit, @Nullable Integer skip);

    protected abstract O visitCombinationQuery(O visitedLeft, O visitedRight, boolean all);

    protected abstract O visitInsertOperator(TableDescription table, List<SI> visitedColumns, List<E> visitedValues);

    protected abstract O visitCreateTableOperator(TableDescription table, List<SI> visitedColumnNames,
            List<CD> visitedDefinitions, List<TC> visitedConstraints, boolean ifNotExists);

    protected abstract O visitDropTableOperator(TableDescription table, boolean ifExists);

    protected abstract O visitAlterTableOperator(TableDescription table, List<AA> visitedActions);

    protected abstract TS visitTableReference(@Nullable SI visitedAlias, TableDescription table);

    protected abstract TS visitSubQueryTableSource(O visitedQuery);

    protected abstract TS visitJoinedTable(TS visitedLeft, JoinedTable.JoinType joinType, TS visitedRight,
            @Nullable E visitedCondition);

    protected abstract TS visitDual();

    protected abstract CD visitColumnDefinition(ST visitedType, boolean nullable);

    protected abstract AA visitAddColumnAction(SI visitedColumnName, CD visitedDefinition);

    protected abstract TC visitPrimaryKeyConstraint(List<SI> visitedColumns);

    @Nullable
    private E visitNullable(@Nullable SqlExpression expression) {
        return expression == null ? null : visit(expression);
    }

    private static <A, B> List<B> map(Iterable<A> items, Function<A, B> function) {
        List<B> result = new ArrayList<>();
        for (A item : items) {
            result.add(function.apply(item));
        }
        return result;
    }
}
