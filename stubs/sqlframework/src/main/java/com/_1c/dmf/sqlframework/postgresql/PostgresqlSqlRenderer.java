/*
 * Each render call uses a fresh renderer, so generated aliases restart at t1 for every statement.
 * statement dispatches on the operator kind, and query and select recurse through unions and
 * subqueries. expression writes constants and parameters through value, which appends a typed ?
 * and adds the value to values, keeping the ? marks and the values in the same order. select
 * pushes its alias scope before writing anything that can name a column and pops it afterwards, so
 * alias can also find outer tables from inside subqueries.
 */
package com._1c.dmf.sqlframework.postgresql;

import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlOperator;
import com._1c.dmf.sql.SqlQuery;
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
import com._1c.dmf.sql.operators.ColumnAssignment;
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
import com._1c.dmf.sql.types.CommonTypes;
import com.e1c.annotations.Nullable;
import com.google.common.collect.ImmutableList;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.LocalTime;
import org.threeten.bp.OffsetDateTime;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.temporal.ChronoField;
import org.threeten.bp.temporal.ChronoUnit;

/**
 * Stand-in for the module com._1c.dmf.sqlframework, which can't be had: writes one statement of the
 * SQL tree as PostgreSQL text with {@code ?} for every constant and parameter, whose values it
 * collects in order. Identifiers are always quoted. Table sources of a FROM clause get aliases (their
 * own, or t1, t2, ...); a column finds its table source in the FROM clauses it stands in (innermost
 * first): the same object, else a copy of the same origin, else an equal one.
 */
final class PostgresqlSqlRenderer {

    private final Map<SqlIdentifier, ConstantSqlExpression> params;
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> values = new ArrayList<>();
    /** Aliases of the table sources of the FROM clauses being written, innermost first. */
    private final Deque<Map<TableSource, String>> scopes = new ArrayDeque<>();
    private int lastAlias;

    private PostgresqlSqlRenderer(Map<SqlIdentifier, ConstantSqlExpression> params) {
        this.params = params;
    }

    /**
     * The text of a statement and the values of its {@code ?}, in order.
     */
    static final class Statement {

        final String sql;
        final List<Object> values;

        private Statement(String sql, List<Object> values) {
            this.sql = sql;
            this.values = values;
        }
    }

    static Statement render(SqlOperator operator, Map<SqlIdentifier, ConstantSqlExpression> params) {
        PostgresqlSqlRenderer renderer = new PostgresqlSqlRenderer(params);
        renderer.statement(operator);
        return new Statement(renderer.sql.toString(), renderer.values);
    }

    private void statement(SqlOperator operator) {
        if (operator instanceof SelectOperator && ((SelectOperator) operator).getInto() != null) {
            TableDescription into = ((SelectOperator) operator).getInto();
            sql.append(into.isTemporary() ? "CREATE TEMPORARY TABLE " : "CREATE TABLE ").append(table(into))
                    .append(" AS ");
            query((SqlQuery) operator);
        } else if (operator instanceof SqlQuery) {
            query((SqlQuery) operator);
        } else if (operator instanceof InsertOperator) {
            InsertOperator insert = (InsertOperator) operator;
            sql.append("INSERT INTO ").append(table(insert.getTable())).append(" (");
            for (int i = 0; i < insert.getColumns().size(); i++) {
                sql.append(i == 0 ? "" : ", ").append(quote(insert.getColumns().get(i)));
            }
            sql.append(") VALUES ");
            list(insert.getValues());
        } else if (operator instanceof CreateTableOperator) {
            CreateTableOperator create = (CreateTableOperator) operator;
            sql.append(create.getTable().isTemporary() ? "CREATE TEMPORARY TABLE " : "CREATE TABLE ")
                    .append(create.isIfNotExists() ? "IF NOT EXISTS " : "").append(table(create.getTable()))
                    .append(" (");
            String separator = "";
            for (Column column : create.getColumns()) {
                sql.append(separator).append(column(column));
                separator = ", ";
            }
            for (CreateTableOperator.TableConstraint constraint : create.getConstraints()) {
                sql.append(separator).append("PRIMARY KEY (");
                for (int i = 0; i < constraint.getPrimaryKey().size(); i++) {
                    sql.append(i == 0 ? "" : ", ").append(quote(constraint.getPrimaryKey().get(i)));
                }
                sql.append(')');
            }
            sql.append(')');
        } else if (operator instanceof DropTableOperator) {
            DropTableOperator drop = (DropTableOperator) operator;
            sql.append("DROP TABLE ").append(drop.isIfExists() ? "IF EXISTS " : "").append(table(drop.getTable()));
        } else if (operator instanceof AlterTableOperator) {
            AlterTableOperator alter = (AlterTableOperator) operator;
            sql.append("ALTER TABLE ").append(table(alter.getTable()));
            String separator = " ";
            for (AlterTableOperator.AlterTableAction action : alter.getActions()) {
                sql.append(separator).append("ADD COLUMN ").append(column(action.getAddedColumn()));
                separator = ", ";
            }
        } else {
            throw new IllegalArgumentException("Unknown SQL operator " + operator);
        }
    }

    private void query(SqlQuery query) {
        if (query instanceof SelectOperator) {
            select((SelectOperator) query);
        } else if (query instanceof CombinationQuery) {
            CombinationQuery combination = (CombinationQuery) query;
            sql.append('(');
            query(combination.getLeft());
            sql.append(combination.isAll() ? ") UNION ALL (" : ") UNION (");
            query(combination.getRight());
            sql.append(')');
        } else {
            throw new IllegalArgumentException("Unknown SQL query " + query);
        }
    }

    private void select(SelectOperator select) {
        Map<TableSource, String> scope = new IdentityHashMap<>();
        // Aliases are assigned before the SELECT list is written, because that list can name
        // columns of tables that only appear later in the FROM text.
        addAliases(select.getTableSource(), scope);
        scopes.push(scope);
        sql.append(select.isDistinct() ? "SELECT DISTINCT " : "SELECT ");
        for (int i = 0; i < select.getSelectList().size(); i++) {
            ColumnAssignment assignment = select.getSelectList().get(i);
            sql.append(i == 0 ? "" : ", ");
            expression(assignment.getExpression());
            sql.append(" AS ").append(quote(assignment.getColumnName()));
        }
        if (!(select.getTableSource() instanceof Dual)) {
            sql.append(" FROM ");
            tableSource(select.getTableSource());
        }
        if (select.getWhereCondition() != null) {
            sql.append(" WHERE ");
            expression(select.getWhereCondition());
        }
        if (!select.getGroupBy().isEmpty()) {
            sql.append(" GROUP BY ");
            for (int i = 0; i < select.getGroupBy().size(); i++) {
                sql.append(i == 0 ? "" : ", ");
                selectedExpression(select, select.getGroupBy().get(i));
            }
        }
        if (select.getHaving() != null) {
            sql.append(" HAVING ");
            expression(select.getHaving());
        }
        if (!select.getOrderBy().isEmpty()) {
            sql.append(" ORDER BY ");
            for (int i = 0; i < select.getOrderBy().size(); i++) {
                OrderItem item = select.getOrderBy().get(i);
                sql.append(i == 0 ? "" : ", ");
                selectedExpression(select, item.getItem());
                // NULL comes before any value, as when rows are ordered in memory.
                sql.append(item.getSortOrder() == SortOrder.ASC ? " ASC NULLS FIRST" : " DESC NULLS LAST");
            }
        }
        if (select.getLimit() != null) {
            sql.append(" LIMIT ");
            // LIMIT and OFFSET are also sent as typed parameters; for example, an Integer limit of
            // 10 writes LIMIT CAST(? AS integer) and adds 10 to values.
            value(null, select.getLimit());
        }
        if (select.getSkip() != null) {
            sql.append(" OFFSET ");
            value(null, select.getSkip());
        }
        scopes.pop();
    }

    /**
     * Writes an expression of GROUP BY or ORDER BY as the number of the equal item of the SELECT list
     * if there is one: PostgreSQL would not see that two expressions with parameters are the same.
     */
    private void selectedExpression(SelectOperator select, SqlExpression expression) {
        for (int i = 0; i < select.getSelectList().size(); i++) {
            if (select.getSelectList().get(i).getExpression().equals(expression)) {
                // Items are matched with equals on the expression tree and the first equal item
                // wins; for example, ordering by the second select item writes 2.
                sql.append(i + 1);
                return;
            }
        }
        expression(expression);
    }

    private void addAliases(TableSource tableSource, Map<TableSource, String> scope) {
        if (tableSource instanceof JoinedTable) {
            addAliases(((JoinedTable) tableSource).getLeft(), scope);
            addAliases(((JoinedTable) tableSource).getRight(), scope);
        } else if (tableSource instanceof TableReference && ((TableReference) tableSource).getAlias() != null) {
            scope.put(tableSource, quote(((TableReference) tableSource).getAlias()));
        } else {
            scope.put(tableSource, quote(SqlIdentifier.name("t" + ++lastAlias)));
        }
    }

    private void tableSource(TableSource tableSource) {
        if (tableSource instanceof JoinedTable) {
            JoinedTable join = (JoinedTable) tableSource;
            tableSource(join.getLeft());
            sql.append(' ').append(join.getJoinType().name()).append(" JOIN ");
            // A right side that is itself a join is parenthesised so that its own ON clause binds
            // to it, as in a JOIN (b JOIN c ON x) ON y.
            boolean nested = join.getRight() instanceof JoinedTable;
            sql.append(nested ? "(" : "");
            tableSource(join.getRight());
            sql.append(nested ? ") ON " : " ON ");
            if (join.getCondition() == null) {
                sql.append("TRUE");
            } else {
                expression(join.getCondition());
            }
            return;
        }
        if (tableSource instanceof TableReference) {
            sql.append(table(((TableReference) tableSource).getTable()));
        } else if (tableSource instanceof SubQueryTableSource) {
            sql.append('(');
            query(((SubQueryTableSource) tableSource).getQuery());
            sql.append(')');
        } else if (tableSource instanceof Dual) {
            sql.append("(SELECT 1)");
        } else {
            throw new IllegalArgumentException("Unknown SQL table source " + tableSource);
        }
        sql.append(" AS ").append(scopes.peek().get(tableSource));
    }

    private String alias(TableSource tableSource) {
        for (Map<TableSource, String> scope : scopes) {
            String alias = scope.get(tableSource);
            if (alias != null) {
                return alias;
            }
        }
        for (Map<TableSource, String> scope : scopes) {
            for (Map.Entry<TableSource, String> entry : scope.entrySet()) {
                // This second pass compares origins by identity, so it matches only when both
                // sources hold the very same origin object; the third pass falls back to equals.
                if (entry.getKey().getOrigin() == tableSource.getOrigin()) {
                    return entry.getValue();
                }
            }
        }
        for (Map<TableSource, String> scope : scopes) {
            for (Map.Entry<TableSource, String> entry : scope.entrySet()) {
                if (entry.getKey().equals(tableSource)) {
                    return entry.getValue();
                }
            }
        }
        throw new IllegalArgumentException("A column refers to a table source that is in no FROM clause around it: "
                + tableSource);
    }

    private void list(List<SqlExpression> expressions) {
        sql.append('(');
        for (int i = 0; i < expressions.size(); i++) {
            sql.append(i == 0 ? "" : ", ");
            expression(expressions.get(i));
        }
        sql.append(')');
    }

    private void expression(SqlExpression expression) {
        if (expression instanceof ConstantSqlExpression) {
            ConstantSqlExpression constant = (ConstantSqlExpression) expression;
            value(constant.getType(), constant.getValue());
        } else if (expression instanceof ParamSqlExpression) {
            SqlIdentifier name = ((ParamSqlExpression) expression).getName();
            ConstantSqlExpression constant = params.get(name);
            if (constant == null) {
                throw new IllegalArgumentException("No value is given for the parameter " + name);
            }
            value(constant.getType(), constant.getValue());
        } else if (expression instanceof ColumnSqlExpression) {
            ColumnSqlExpression column = (ColumnSqlExpression) expression;
            sql.append(alias(column.getTableSource())).append('.').append(quote(column.getColumnName()));
        } else if (expression instanceof CastSqlExpression) {
            CastSqlExpression cast = (CastSqlExpression) expression;
            String type = type(cast.getType());
            // A number becomes a whole one cut toward zero, as in memory (PostgreSQL would round it).
            boolean whole = type.equals("integer") || type.equals("bigint") || type.equals("smallint");
            sql.append(whole ? "CAST(trunc(CAST(" : "CAST(");
            expression(cast.getOperand());
            sql.append(whole ? " AS numeric)) AS " : " AS ").append(type).append(')');
        } else if (expression instanceof CaseSqlExpression) {
            caseExpression((CaseSqlExpression) expression);
        } else if (expression instanceof QuerySqlExpression) {
            QuerySqlExpression queryExpression = (QuerySqlExpression) expression;
            switch (queryExpression.getKind()) {
                case EXISTS:
                    sql.append("EXISTS (");
                    break;
                case NOT_EXISTS:
                    sql.append("NOT EXISTS (");
                    break;
                case IN:
                    sql.append('(');
                    expression(queryExpression.getOperand());
                    sql.append(" IN (");
                    break;
                default:
                    sql.append('(');
            }
            query(queryExpression.getQuery());
            sql.append(queryExpression.getKind() == QuerySqlExpression.Kind.IN ? "))" : ")");
        } else if (expression instanceof OperationSqlExpression) {
            operation((OperationSqlExpression) expression);
        } else {
            throw new IllegalArgumentException("Unknown SQL expression " + expression);
        }
    }

    private void caseExpression(CaseSqlExpression caseExpression) {
        sql.append("(CASE");
        if (caseExpression.getOperand() != null) {
            sql.append(' ');
            expression(caseExpression.getOperand());
        }
        for (CaseSqlExpression.When when : caseExpression.getWhens()) {
            sql.append(" WHEN ");
            expression(when.getBooleanExpression());
            sql.append(" THEN ");
            expression(when.getResultExpression());
        }
        if (caseExpression.getElseResultExpression() != null) {
            sql.append(" ELSE ");
            expression(caseExpression.getElseResultExpression());
        }
        sql.append(" END)");
    }

    private void operation(OperationSqlExpression expression) {
        ImmutableList<SqlExpression> operands = expression.getOperands();
        switch (expression.getOperation()) {
            case AND:
                infix(operands, " AND ");
                break;
            case OR:
                infix(operands, " OR ");
                break;
            case NOT:
                call("(NOT ", operands, ")");
                break;
            case EQ:
                infix(operands, " = ");
                break;
            case GT:
                infix(operands, " > ");
                break;
            case GTE:
                infix(operands, " >= ");
                break;
            case LT:
                infix(operands, " < ");
                break;
            case LTE:
                infix(operands, " <= ");
                break;
            case IS_NULL:
                call("(", operands, " IS NULL)");
                break;
            case NOT_NULL:
                call("(", operands, " IS NOT NULL)");
                break;
            case PLUS:
                infix(operands, " + ");
                break;
            case SUBTRACT:
                infix(operands, " - ");
                break;
            case MULTIPLY:
                infix(operands, " * ");
                break;
            case DIVIDE:
                infix(operands, " / ");
                break;
            case MODULO:
                call("mod(", operands, ")");
                break;
            case CONCAT:
                infix(operands, " || ");
                break;
            case SUBSTRING:
                expressions("substring(", operands.get(0), " FROM CAST(", operands.get(1), " AS integer) FOR CAST(",
                        operands.get(2), " AS integer))");
                break;
            case ROUND:
                expressions("round(CAST(", operands.get(0), " AS numeric), CAST(", operands.get(1), " AS integer))");
                break;
            case TRUNCATE:
                expressions("trunc(CAST(", operands.get(0), " AS numeric), CAST(", operands.get(1), " AS integer))");
                break;
            case FLOOR:
                expressions("floor(CAST(", operands.get(0), " AS numeric))");
                break;
            case NVL:
                call("COALESCE(", operands, ")");
                break;
            case TO_CHAR:
                expressions("to_char(", operands.get(0), ", ");
                value(null, expression.getAttribute());
                sql.append(')');
                break;
            case DATE_TRUNC:
                sql.append("date_trunc('").append(unit(part(expression)).truncField).append("', CAST(");
                expressions("", operands.get(0), " AS timestamp))");
                break;
            case DATE_ADD:
                Unit added = unit(part(expression));
                // The second operand is the date and the first is the amount, which is cut toward
                // zero and divided by the unit divisor. For example, 2500 nanoseconds gives
                // trunc(2500) / 1000 * INTERVAL '1 microsecond', which is 2.5 microseconds.
                expressions("(", operands.get(1), " + trunc(", operands.get(0), ")");
                sql.append(added.divisor == 1 ? "" : " / " + added.divisor).append(" * INTERVAL '")
                        .append(added.interval).append("')");
                break;
            case DATE_DIFF:
                dateDiff(unit(part(expression)), operands.get(0), operands.get(1));
                break;
            case DATE_TIME_PART:
                dateTimePart(part(expression), operands.get(0));
                break;
            case AT_TIME_ZONE:
                infix(operands, " AT TIME ZONE ");
                break;
            case RIGHT_TRIM:
                call("rtrim(", operands, ")");
                break;
            case TO_LOWER:
                call("lower(", operands, ")");
                break;
            case CREATE_UUID:
                sql.append("uuid_send(gen_random_uuid())");
                break;
            case COUNT_ROWS:
                sql.append("count(*)");
                break;
            case COUNT:
            case SUM:
            case AVG:
                call(expression.getOperation().name().toLowerCase()
                        + (Boolean.TRUE.equals(expression.getAttribute()) ? "(DISTINCT " : "("), operands, ")");
                break;
            case MIN:
            case MAX:
                call(expression.getOperation().name().toLowerCase() + "(", operands, ")");
                break;
            case FUNCTION:
                call(expression.getAttribute() + "(", operands, ")");
                break;
            case LIKE:
                // Case is ignored, as when LIKE is evaluated in memory.
                expressions("(", operands.get(0), " ILIKE ", operands.get(1));
                if (operands.size() > 2) {
                    expressions(" ESCAPE ", operands.get(2));
                }
                sql.append(')');
                break;
            case IN:
                if (operands.size() == 1) {
                    // An IN with only the tested operand and no candidates is written as FALSE,
                    // because PostgreSQL rejects an empty IN list.
                    sql.append("FALSE");
                } else {
                    expressions("(", operands.get(0), " IN ");
                    list(operands.subList(1, operands.size()));
                    sql.append(')');
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown SQL operation " + expression.getOperation());
        }
    }

    /**
     * Whole units from start to end, cut toward zero: by seconds for units up to weeks, by months
     * (PostgreSQL age) for longer ones.
     */
    private void dateDiff(Unit unit, SqlExpression start, SqlExpression end) {
        if (unit.months == 0) {
            // For units up to weeks, the epoch seconds are subtracted and divided by unit.seconds.
            // For example, 5400 seconds in MINUTES is 5400 / 60 = 90, and 100 seconds is
            // trunc(1.66...) = 1.
            expressions("CAST(trunc((extract(epoch FROM ", end, ") - extract(epoch FROM ", start, "))");
            sql.append(" / ").append(unit.seconds.toPlainString()).append(") AS bigint)");
        } else {
            // Longer units count whole months from age. For example, 2 years 5 months in YEARS is
            // (2 * 12 + 5) / 12 = 29 / 12, which is cut to 2.
            expressions("CAST(trunc((extract(year FROM age(CAST(", end, " AS timestamp), CAST(", start,
                    " AS timestamp))) * 12");
            expressions(" + extract(month FROM age(CAST(", end, " AS timestamp), CAST(", start, " AS timestamp))))");
            sql.append(" / ").append(unit.months).append(") AS bigint)");
        }
    }

    private void dateTimePart(ChronoField part, SqlExpression date) {
        if (part == ChronoField.INSTANT_SECONDS) {
            expressions("extract(epoch FROM ", date, ")");
            return;
        }
        String field;
        switch (part) {
            case YEAR:
                field = "year";
                break;
            case MONTH_OF_YEAR:
                field = "month";
                break;
            case DAY_OF_MONTH:
                field = "day";
                break;
            case DAY_OF_YEAR:
                field = "doy";
                break;
            case DAY_OF_WEEK:
                field = "isodow";
                break;
            case HOUR_OF_DAY:
                field = "hour";
                break;
            case MINUTE_OF_HOUR:
                field = "minute";
                break;
            case SECOND_OF_MINUTE:
                field = "second";
                break;
            case MILLI_OF_SECOND:
                // PostgreSQL milliseconds include the whole seconds (12.5 s gives 12500), so mod
                // 1000 keeps only the part within the second, here 500.
                expressions("CAST(mod(trunc(extract(milliseconds FROM ", date, ")), 1000) AS integer)");
                return;
            case MICRO_OF_SECOND:
                expressions("CAST(mod(extract(microseconds FROM ", date, "), 1000000) AS integer)");
                return;
            case NANO_OF_SECOND:
                // Nanoseconds are microseconds times 1000, since PostgreSQL keeps nothing finer
                // than microseconds.
                expressions("CAST(mod(extract(microseconds FROM ", date, "), 1000000) * 1000 AS integer)");
                return;
            default:
                throw new IllegalArgumentException("No PostgreSQL date part for " + part);
        }
        sql.append("CAST(trunc(extract(").append(field);
        expressions(" FROM ", date, ")) AS integer)");
    }

    private static ChronoField part(OperationSqlExpression expression) {
        return (ChronoField) expression.getAttribute();
    }

    /**
     * How PostgreSQL adds, counts and truncates by the base unit of a date part.
     */
    private static final class Unit {

        final String interval;
        final int divisor;
        final BigDecimal seconds;
        final int months;
        final String truncField;

        Unit(String interval, int divisor, String seconds, int months, String truncField) {
            this.interval = interval;
            this.divisor = divisor;
            this.seconds = new BigDecimal(seconds);
            this.months = months;
            this.truncField = truncField;
        }
    }

    private static Unit unit(ChronoField part) {
        ChronoUnit unit = (ChronoUnit) part.getBaseUnit();
        switch (unit) {
            case NANOS:
                // NANOS has no PostgreSQL interval, so amounts are added as microseconds divided
                // by 1000, and truncation falls back to microseconds.
                return new Unit("1 microsecond", 1000, "0.000000001", 0, "microseconds");
            case MICROS:
                return new Unit("1 microsecond", 1, "0.000001", 0, "microseconds");
            case MILLIS:
                return new Unit("1 millisecond", 1, "0.001", 0, "milliseconds");
            case SECONDS:
                return new Unit("1 second", 1, "1", 0, "second");
            case MINUTES:
                return new Unit("1 minute", 1, "60", 0, "minute");
            case HOURS:
                return new Unit("1 hour", 1, "3600", 0, "hour");
            case HALF_DAYS:
                return new Unit("12 hours", 1, "43200", 0, "hour");
            case DAYS:
                return new Unit("1 day", 1, "86400", 0, "day");
            case WEEKS:
                return new Unit("1 week", 1, "604800", 0, "week");
            case MONTHS:
                return new Unit("1 month", 1, "0", 1, "month");
            case YEARS:
                return new Unit("1 year", 1, "0", 12, "year");
            case DECADES:
                return new Unit("10 years", 1, "0", 120, "decade");
            case CENTURIES:
                return new Unit("100 years", 1, "0", 1200, "century");
            case MILLENNIA:
                return new Unit("1000 years", 1, "0", 12000, "millennium");
            default:
                throw new IllegalArgumentException("No PostgreSQL interval for " + part);
        }
    }

    private void infix(List<SqlExpression> operands, String operator) {
        sql.append('(');
        for (int i = 0; i < operands.size(); i++) {
            sql.append(i == 0 ? "" : operator);
            expression(operands.get(i));
        }
        sql.append(')');
    }

    private void call(String start, List<SqlExpression> operands, String end) {
        sql.append(start);
        for (int i = 0; i < operands.size(); i++) {
            sql.append(i == 0 ? "" : ", ");
            expression(operands.get(i));
        }
        sql.append(end);
    }

    /**
     * Appends texts and expressions in turn.
     */
    private void expressions(Object... parts) {
        for (Object part : parts) {
            if (part instanceof SqlExpression) {
                expression((SqlExpression) part);
            } else {
                sql.append(part);
            }
        }
    }

    /**
     * A value as a JDBC parameter, cast to its SQL type so that PostgreSQL knows it wherever it stands.
     */
    private void value(@Nullable SqlType type, @Nullable Object value) {
        if (value == null) {
            sql.append(type == null ? "NULL" : "CAST(NULL AS " + type(type) + ")");
        } else {
            // A value with no declared type is typed from its Java class by typeOf; for example, a
            // Long becomes CAST(? AS bigint).
            sql.append("CAST(? AS ").append(type == null ? typeOf(value) : type(type)).append(')');
            values.add(value);
        }
    }

    private static String typeOf(Object value) {
        if (value instanceof Integer) {
            return "integer";
        } else if (value instanceof Long) {
            return "bigint";
        } else if (value instanceof Short) {
            return "smallint";
        } else if (value instanceof Double) {
            return "double precision";
        } else if (value instanceof Float) {
            return "real";
        } else if (value instanceof BigDecimal) {
            return "numeric";
        } else if (value instanceof String || value instanceof Character) {
            return "text";
        } else if (value instanceof Boolean) {
            return "boolean";
        } else if (value instanceof byte[]) {
            return "bytea";
        } else if (value instanceof UUID) {
            return "uuid";
        } else if (value instanceof LocalDate) {
            return "date";
        } else if (value instanceof LocalTime) {
            return "time";
        } else if (value instanceof LocalDateTime) {
            return "timestamp";
        } else if (value instanceof ZonedDateTime || value instanceof OffsetDateTime) {
            return "timestamptz";
        }
        throw new IllegalArgumentException("No PostgreSQL type for a constant of " + value.getClass());
    }

    static String type(SqlType type) {
        if (type.getDatabaseType() == null) {
            switch (type.getName()) {
                case CommonTypes.BINARY_DATA:
                    return "bytea";
                case CommonTypes.STRING:
                    return "text";
                case CommonTypes.INTEGER:
                    return "integer";
                default:
                    break;
            }
        } else if (type.getDatabaseType() == com._1c.dmf.common.DatabaseType.POSTGRESQL
                && type.getName().matches("[a-z][a-z ]*")) {
            StringBuilder name = new StringBuilder(type.getName());
            for (int i = 0; i < type.getParameters().size(); i++) {
                name.append(i == 0 ? "(" : ", ").append(type.getParameters().get(i));
            }
            return type.getParameters().isEmpty() ? name.toString() : name.append(')').toString();
        }
        throw new IllegalArgumentException("Not a PostgreSQL type: " + type);
    }

    private String column(Column column) {
        return quote(column.getName()) + " " + type(column.getDefinition().getType())
                + (column.getDefinition().isNullable() ? " NULL" : " NOT NULL");
    }

    private static String table(TableDescription table) {
        return (table.getSchema() == null ? "" : quote(table.getSchema()) + ".") + quote(table.getName());
    }

    static String quote(SqlIdentifier identifier) {
        // Embedded double quotes are doubled, so a"b becomes "a""b".
        return '"' + identifier.getName().replace("\"", "\"\"") + '"';
    }
}
