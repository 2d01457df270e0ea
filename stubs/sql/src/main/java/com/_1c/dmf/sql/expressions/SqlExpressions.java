package com._1c.dmf.sql.expressions;

import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlQuery;
import com._1c.dmf.sql.SqlType;
import com._1c.dmf.sql.TableSource;
import com._1c.dmf.sql.expressions.CaseSqlExpression.Else;
import com._1c.dmf.sql.expressions.CaseSqlExpression.When;
import com._1c.dmf.sql.expressions.OperationSqlExpression.Operation;
import com._1c.dmf.sql.expressions.QuerySqlExpression.Kind;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.threeten.bp.temporal.ChronoField;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: builds the expressions of the SQL
 * tree.
 */
public final class SqlExpressions {

    private SqlExpressions() {
    }

    /**
     * @param type
     *            SQL type of the constant; null for the type that follows the Java class of the value
     */
    public static ConstantSqlExpression constant(@Nullable SqlType type, @Nullable Object value) {
        return new ConstantSqlExpression(type, value);
    }

    /**
     * A constant whose SQL type follows the Java class of the value.
     */
    public static ConstantSqlExpression constant(Object value) {
        return new ConstantSqlExpression(null, Preconditions.checkNotNull(value, "value must not be null"));
    }

    public static ConstantSqlExpression nullConstant() {
        return new ConstantSqlExpression(null, null);
    }

    public static ParamSqlExpression param(SqlIdentifier name) {
        return new ParamSqlExpression(name);
    }

    public static ColumnSqlExpression column(TableSource tableSource, SqlIdentifier columnName) {
        return new ColumnSqlExpression(tableSource, columnName);
    }

    public static CastSqlExpression cast(SqlExpression operand, SqlType type) {
        return new CastSqlExpression(operand, type);
    }

    public static When when(SqlExpression condition, SqlExpression result) {
        return new When(condition, result);
    }

    public static Else else_(SqlExpression result) {
        return new Else(result);
    }

    /**
     * CASE WHEN ... END without ELSE.
     */
    public static CaseSqlExpression case_(When... whens) {
        return new CaseSqlExpression(null, Arrays.asList(whens), null);
    }

    public static CaseSqlExpression case_(@Nullable Else elseClause, List<When> whens) {
        return new CaseSqlExpression(null, whens, elseClause == null ? null : elseClause.getResultExpression());
    }

    /**
     * CASE operand WHEN value THEN result ... [ELSE elseResult] END.
     */
    public static CaseSqlExpression case_(SqlExpression operand, @Nullable SqlExpression elseResult, List<When> whens) {
        return new CaseSqlExpression(Preconditions.checkNotNull(operand, "operand must not be null"), whens, elseResult);
    }

    /**
     * The single value of a query of one column and at most one row.
     */
    public static QuerySqlExpression subQuery(SqlQuery query) {
        return new QuerySqlExpression(Kind.SCALAR, null, query);
    }

    public static QuerySqlExpression exist(SqlQuery query) {
        return new QuerySqlExpression(Kind.EXISTS, null, query);
    }

    public static QuerySqlExpression notExist(SqlQuery query) {
        return new QuerySqlExpression(Kind.NOT_EXISTS, null, query);
    }

    public static QuerySqlExpression in(SqlExpression operand, SqlQuery query) {
        return new QuerySqlExpression(Kind.IN, Preconditions.checkNotNull(operand, "operand must not be null"), query);
    }

    /**
     * operand IN (values); repeated values are kept once.
     */
    public static InSqlExpression in(SqlExpression operand, Collection<? extends SqlExpression> values) {
        return (InSqlExpression) op(Operation.IN, null,
                ImmutableList.<SqlExpression> builder().add(operand).addAll(ImmutableSet.copyOf(values)).build());
    }

    public static LikeSqlExpression like(SqlExpression operand, SqlExpression pattern,
            @Nullable SqlExpression escapeCharacter) {
        return (LikeSqlExpression) (escapeCharacter == null ? op(Operation.LIKE, null, operand, pattern)
                : op(Operation.LIKE, null, operand, pattern, escapeCharacter));
    }

    public static SqlExpression and(SqlExpression left, SqlExpression right) {
        return op(Operation.AND, null, left, right);
    }

    public static SqlExpression or(SqlExpression left, SqlExpression right) {
        return op(Operation.OR, null, left, right);
    }

    public static SqlExpression not(SqlExpression operand) {
        return op(Operation.NOT, null, operand);
    }

    public static EqSqlExpression eq(SqlExpression left, SqlExpression right) {
        return (EqSqlExpression) op(Operation.EQ, null, left, right);
    }

    public static SqlExpression gt(SqlExpression left, SqlExpression right) {
        return op(Operation.GT, null, left, right);
    }

    public static SqlExpression gte(SqlExpression left, SqlExpression right) {
        return op(Operation.GTE, null, left, right);
    }

    public static SqlExpression lt(SqlExpression left, SqlExpression right) {
        return op(Operation.LT, null, left, right);
    }

    public static SqlExpression lte(SqlExpression left, SqlExpression right) {
        return op(Operation.LTE, null, left, right);
    }

    public static SqlExpression isNull(SqlExpression operand) {
        return op(Operation.IS_NULL, null, operand);
    }

    public static SqlExpression notNull(SqlExpression operand) {
        return op(Operation.NOT_NULL, null, operand);
    }

    public static SqlExpression plus(SqlExpression left, SqlExpression right) {
        return op(Operation.PLUS, null, left, right);
    }

    public static SqlExpression subtract(SqlExpression left, SqlExpression right) {
        return op(Operation.SUBTRACT, null, left, right);
    }

    public static SqlExpression multiply(SqlExpression left, SqlExpression right) {
        return op(Operation.MULTIPLY, null, left, right);
    }

    public static SqlExpression divide(SqlExpression left, SqlExpression right) {
        return op(Operation.DIVIDE, null, left, right);
    }

    public static SqlExpression divide(SqlExpression left, int right) {
        return divide(left, constant(right));
    }

    public static SqlExpression modulo(SqlExpression left, SqlExpression right) {
        return op(Operation.MODULO, null, left, right);
    }

    /**
     * The texts (or binary values) one after another; NULL when any is NULL.
     */
    public static SqlExpression concat(SqlExpression... operands) {
        return op(Operation.CONCAT, null, operands);
    }

    /**
     * @param start
     *            position of the first character, from 1
     */
    public static SqlExpression substring(SqlExpression string, SqlExpression start, SqlExpression length) {
        return op(Operation.SUBSTRING, null, string, start, length);
    }

    public static SqlExpression round(SqlExpression operand, SqlExpression decimalPlaces) {
        return op(Operation.ROUND, null, operand, decimalPlaces);
    }

    public static TruncateSqlExpression truncate(SqlExpression operand, SqlExpression decimalPlaces) {
        return (TruncateSqlExpression) op(Operation.TRUNCATE, null, operand, decimalPlaces);
    }

    public static FloorSqlExpression floor(SqlExpression operand) {
        return (FloorSqlExpression) op(Operation.FLOOR, null, operand);
    }

    /**
     * The first operand that is not NULL (COALESCE).
     */
    public static SqlExpression nvl(SqlExpression operand, SqlExpression ifNull) {
        return op(Operation.NVL, null, operand, ifNull);
    }

    /**
     * A number (or date) as text in a format such as {@code FM00}.
     */
    public static SqlExpression toChar(SqlExpression operand, String format) {
        return op(Operation.TO_CHAR, Preconditions.checkNotNull(format, "format must not be null"), operand);
    }

    /**
     * The date and time cut to the start of the given part, e.g. DAY_OF_MONTH gives midnight.
     */
    public static SqlExpression dateTrunc(ChronoField part, SqlExpression date) {
        return op(Operation.DATE_TRUNC, checkPart(part), date);
    }

    public static DateAddSqlExpression dateAdd(ChronoField part, SqlExpression number, SqlExpression date) {
        return (DateAddSqlExpression) op(Operation.DATE_ADD, checkPart(part), number, date);
    }

    public static DateDiffSqlExpression dateDiff(ChronoField part, SqlExpression startDate, SqlExpression endDate) {
        return (DateDiffSqlExpression) op(Operation.DATE_DIFF, checkPart(part), startDate, endDate);
    }

    public static DateTimePartSqlExpression dateTimePart(ChronoField part, SqlExpression date) {
        return (DateTimePartSqlExpression) op(Operation.DATE_TIME_PART, checkPart(part), date);
    }

    public static AtTimeZoneSqlExpression atTimeZone(SqlExpression dateTime, SqlExpression timeZone) {
        return (AtTimeZoneSqlExpression) op(Operation.AT_TIME_ZONE, null, dateTime, timeZone);
    }

    public static RightTrimSqlExpression rightTrim(SqlExpression operand) {
        return (RightTrimSqlExpression) op(Operation.RIGHT_TRIM, null, operand);
    }

    public static ToLowerSqlExpression toLower(SqlExpression operand) {
        return (ToLowerSqlExpression) op(Operation.TO_LOWER, null, operand);
    }

    public static CreateUUIDSqlExpression createUUID() {
        return (CreateUUIDSqlExpression) op(Operation.CREATE_UUID, null);
    }

    /**
     * COUNT(*).
     */
    public static SqlExpression count() {
        return op(Operation.COUNT_ROWS, null);
    }

    public static SqlExpression count(boolean distinct, SqlExpression operand) {
        return op(Operation.COUNT, distinct, operand);
    }

    public static SqlExpression sum(boolean distinct, SqlExpression operand) {
        return op(Operation.SUM, distinct, operand);
    }

    public static SqlExpression avg(boolean distinct, SqlExpression operand) {
        return op(Operation.AVG, distinct, operand);
    }

    public static SqlExpression min(SqlExpression operand) {
        return op(Operation.MIN, null, operand);
    }

    public static SqlExpression max(SqlExpression operand) {
        return op(Operation.MAX, null, operand);
    }

    /**
     * A call of a function of the database by its name.
     */
    public static SqlExpression sqlFunction(String name, SqlExpression... arguments) {
        Preconditions.checkArgument(name != null && name.matches("[A-Za-z_][A-Za-z0-9_.]*"), "bad function name %s",
                name);
        return op(Operation.FUNCTION, name, arguments);
    }

    private static ChronoField checkPart(ChronoField part) {
        return Preconditions.checkNotNull(part, "part must not be null");
    }

    private static OperationSqlExpression op(Operation operation, @Nullable Object attribute,
            SqlExpression... operands) {
        return op(operation, attribute, Arrays.asList(operands));
    }

    private static OperationSqlExpression op(Operation operation, @Nullable Object attribute,
            List<SqlExpression> operands) {
        for (SqlExpression operand : operands) {
            Preconditions.checkNotNull(operand, "operands of %s must not be null", operation);
        }
        return OperationSqlExpression.create(operation, attribute, operands);
    }
}
