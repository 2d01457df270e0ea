package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlQuery;
import com._1c.dmf.sql.SqlType;
import com._1c.dmf.sql.TableSource;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: builds the statements, table sources
 * and clauses of the SQL tree.
 */
public final class SqlOperators {

    private SqlOperators() {
    }

    public static SelectOperator select(List<ColumnAssignment> selectList, TableSource tableSource) {
        return new SelectOperator(selectList, null, tableSource, null, null, null, null, false, null, null);
    }

    public static SelectOperator select(List<ColumnAssignment> selectList, TableSource tableSource,
            List<OrderItem> orderBy) {
        return new SelectOperator(selectList, null, tableSource, null, null, null, orderBy, false, null, null);
    }

    public static SelectOperator select(List<ColumnAssignment> selectList, TableSource tableSource,
            @Nullable SqlExpression whereCondition, GroupBy groupBy, @Nullable SqlExpression having,
            List<OrderItem> orderBy, boolean distinct, @Nullable Integer limit, @Nullable Integer skip) {
        return new SelectOperator(selectList, null, tableSource, whereCondition, groupBy, having, orderBy, distinct,
                limit, skip);
    }

    /**
     * SELECT ... INTO: running it creates the table {@code into} from the rows.
     */
    public static SelectOperator select(List<ColumnAssignment> selectList, TableDescription into,
            TableSource tableSource, @Nullable SqlExpression whereCondition, GroupBy groupBy,
            @Nullable SqlExpression having, List<OrderItem> orderBy, boolean distinct, @Nullable Integer limit,
            @Nullable Integer skip) {
        return new SelectOperator(selectList, Preconditions.checkNotNull(into, "into must not be null"), tableSource,
                whereCondition, groupBy, having, orderBy, distinct, limit, skip);
    }

    public static ColumnAssignment assign(SqlIdentifier columnName, SqlExpression expression) {
        return new ColumnAssignment(columnName, expression);
    }

    public static GroupBy groupBy(List<? extends SqlExpression> expressions) {
        return new GroupBy(expressions);
    }

    public static OrderItem order(SqlExpression item, SortOrder sortOrder) {
        return new OrderItem(item, sortOrder);
    }

    public static OrderItem asc(SqlExpression item) {
        return new OrderItem(item, SortOrder.ASC);
    }

    public static OrderItem desc(SqlExpression item) {
        return new OrderItem(item, SortOrder.DESC);
    }

    /**
     * A table source as it is (a table, a join or DUAL).
     */
    public static <T extends TableSource> T from(T tableSource) {
        return Preconditions.checkNotNull(tableSource, "tableSource must not be null");
    }

    /**
     * A sub-query as a table source.
     */
    public static SubQueryTableSource from(SqlQuery query) {
        return new SubQueryTableSource(query);
    }

    /**
     * A table of the default schema, not temporary, without an alias.
     */
    public static TableReference table(SqlIdentifier tableName) {
        return new TableReference(null, new TableDescription(null, tableName, false));
    }

    /**
     * @param alias
     *            the alias of the table in the query; null for a generated one
     */
    public static TableReference table(@Nullable SqlIdentifier alias, TableDescription table) {
        return new TableReference(alias, table);
    }

    public static TableDescription tableDescription(@Nullable SqlIdentifier schema, SqlIdentifier name,
            boolean temporary) {
        return new TableDescription(schema, name, temporary);
    }

    public static JoinedTable join(TableSource left, JoinedTable.JoinType joinType, TableSource right,
            @Nullable SqlExpression condition) {
        return new JoinedTable(left, joinType, right, condition);
    }

    /**
     * No table: a SELECT from DUAL gives one row.
     */
    public static Dual dual() {
        return new Dual();
    }

    public static InsertOperator insert(TableDescription table, List<SqlIdentifier> columns,
            List<? extends SqlExpression> values) {
        return new InsertOperator(table, columns, values);
    }

    /**
     * @param ifNotExists
     *            whether an existing table of this name is left as it is instead of failing
     */
    public static CreateTableOperator createTable(TableDescription table, List<Column> columns,
            Collection<CreateTableOperator.TableConstraint> constraints, boolean ifNotExists) {
        return new CreateTableOperator(table, columns, constraints, ifNotExists);
    }

    public static CreateTableOperator.TableConstraint primaryKey(List<SqlIdentifier> columns) {
        return new CreateTableOperator.TableConstraint(columns);
    }

    public static DropTableOperator dropTable(TableDescription table, boolean ifExists) {
        return new DropTableOperator(table, ifExists);
    }

    public static AlterTableOperator alterTable(TableDescription table,
            List<AlterTableOperator.AlterTableAction> actions) {
        return new AlterTableOperator(table, actions);
    }

    public static AlterTableOperator.AlterTableAction addColumn(Column column) {
        return new AlterTableOperator.AlterTableAction(column);
    }

    public static Column column(SqlIdentifier name, ColumnDefinition definition) {
        return new Column(name, definition);
    }

    public static ColumnDefinition columnDefinition(SqlType type, boolean nullable) {
        return new ColumnDefinition(type, nullable);
    }
}
