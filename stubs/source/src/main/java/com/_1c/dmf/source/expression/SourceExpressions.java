package com._1c.dmf.source.expression;

import com._1c.dmf.source.ColumnNameAndClass;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceAggregateFunction;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.expression.CaseSourceExpression.When;
import com._1c.dmf.source.expression.DbEngDateTimeConvertSourceExpression.ConversionType;
import com._1c.dmf.source.expression.SearchedCaseSourceExpression.SearchWhen;
import com._1c.dmf.sql.SqlType;
import com.e1c.annotations.Nullable;

import java.util.List;

import java8.util.function.Function;

import org.threeten.bp.temporal.ChronoField;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: factories of expressions.
 * Arguments must not be null unless marked {@link Nullable}; lists are copied.
 */
public final class SourceExpressions {

    private SourceExpressions() {
    }

    public static ColumnSourceExpression column(SourceIdentifier sourceAlias, SourceIdentifier columnName) {
        return new ColumnSourceExpression(sourceAlias, columnName);
    }

    public static NoSqlColumnPrecursorSourceExpression noSqlColumnPrecursorSourceExpression(
            SourceIdentifier sourcePrecursorAlias, ColumnNameAndClass columnNameAndClass) {
        return new NoSqlColumnPrecursorSourceExpression(sourcePrecursorAlias, columnNameAndClass);
    }

    /**
     * A constant; for a null value use {@link #null_()}.
     */
    public static <T> ConstSourceExpression constant(T value) {
        return new ConstSourceExpression(value);
    }

    public static BooleanConstSourceExpression constant(boolean value) {
        return new BooleanConstSourceExpression(value);
    }

    public static NullSourceExpression null_() {
        return new NullSourceExpression();
    }

    public static AggregateFunctionExpression aggregate(SourceAggregateFunction aggregateFunction) {
        return new AggregateFunctionExpression(aggregateFunction);
    }

    public static ScalarSourceExpression scalar(Source source) {
        return new ScalarSourceExpression(source);
    }

    /**
     * The function gets the values of the arguments in their order.
     */
    public static FunctionSourceExpression sourceFunction(List<? extends SourceExpression> args,
            Function<Object[], Object> function, Class<?> resultClass) {
        return new FunctionSourceExpression(args, function, resultClass);
    }

    public static ComposeSourceExpression compose(SourceExpression operand, Function<Object, Object> function,
            Class<?> resultClass) {
        return new ComposeSourceExpression(operand, function, resultClass);
    }

    public static CastSourceExpression cast(SourceExpression operand, Class<?> classToCast) {
        return new CastSourceExpression(operand, classToCast);
    }

    public static CastArraySourceExpression castArray(SourceExpression operand, int length, boolean varying,
            @Nullable SqlType sqlType) {
        return new CastArraySourceExpression(operand, length, varying, sqlType);
    }

    public static CastNumericSourceExpression castNumeric(SourceExpression operand, int precision, int scale,
            @Nullable SqlType sqlType) {
        return new CastNumericSourceExpression(operand, precision, scale, sqlType);
    }

    public static CastToBoolSourceExpression castToBool(SourceExpression operand) {
        return new CastToBoolSourceExpression(operand);
    }

    public static CastToDateSourceExpression castToDate(SourceExpression operand) {
        return new CastToDateSourceExpression(operand);
    }

    public static CastToDateTimeSourceExpression castToDateTime(SourceExpression operand) {
        return new CastToDateTimeSourceExpression(operand);
    }

    public static CastToTimeSourceExpression castToTime(SourceExpression operand) {
        return new CastToTimeSourceExpression(operand);
    }

    public static PlusSourceExpression plus(SourceExpression left, SourceExpression right) {
        return new PlusSourceExpression(left, right);
    }

    public static SubtractSourceExpression subtract(SourceExpression left, SourceExpression right) {
        return new SubtractSourceExpression(left, right);
    }

    public static MultiplySourceExpression multiply(SourceExpression left, SourceExpression right) {
        return new MultiplySourceExpression(left, right);
    }

    public static DivideSourceExpression divide(SourceExpression left, SourceExpression right) {
        return new DivideSourceExpression(left, right);
    }

    public static ModuloSourceExpression modulo(SourceExpression left, SourceExpression right) {
        return new ModuloSourceExpression(left, right);
    }

    public static MinSourceExpression min(SourceExpression left, SourceExpression right) {
        return new MinSourceExpression(left, right);
    }

    public static MaxSourceExpression max(SourceExpression left, SourceExpression right) {
        return new MaxSourceExpression(left, right);
    }

    public static ConcatSourceExpression concat(SourceExpression left, SourceExpression right) {
        return new ConcatSourceExpression(left, right);
    }

    public static UnaryPositiveSourceExpression positive(SourceExpression operand) {
        return new UnaryPositiveSourceExpression(operand);
    }

    public static UnaryNegativeSourceExpression negative(SourceExpression operand) {
        return new UnaryNegativeSourceExpression(operand);
    }

    public static RoundSourceExpression round(SourceExpression operand, int precision) {
        return new RoundSourceExpression(operand, precision);
    }

    public static FloorSourceExpression floor(SourceExpression operand) {
        return new FloorSourceExpression(operand);
    }

    public static TruncateSourceExpression truncate(SourceExpression operand, SourceExpression length) {
        return new TruncateSourceExpression(operand, length);
    }

    public static SubstringSourceExpression substring(SourceExpression baseExpression, SourceExpression startPosition,
            SourceExpression length) {
        return new SubstringSourceExpression(baseExpression, startPosition, length);
    }

    public static LeftPadSourceExpression leftPad(SourceExpression source, int length, char padChar) {
        return new LeftPadSourceExpression(source, length, padChar);
    }

    public static RightPadSourceExpression rightPad(SourceExpression source, int length, char padChar) {
        return new RightPadSourceExpression(source, length, padChar);
    }

    public static RightTrimSourceExpression rightTrim(SourceExpression operand) {
        return new RightTrimSourceExpression(operand);
    }

    public static ToLowerSourceExpression toLower(SourceExpression operand) {
        return new ToLowerSourceExpression(operand);
    }

    public static LengthSourceExpression length(SourceExpression operand) {
        return new LengthSourceExpression(operand);
    }

    public static CoalesceSourceExpression coalesce(SourceExpression expression, SourceExpression ifNullExpression) {
        return new CoalesceSourceExpression(expression, ifNullExpression);
    }

    public static When when(BooleanSourceExpression condition, SourceExpression result) {
        return new When(condition, result);
    }

    public static CaseSourceExpression case_(List<? extends When> whens, @Nullable SourceExpression elseExpression) {
        return new CaseSourceExpression(whens, elseExpression);
    }

    public static SearchWhen searchWhen(SourceExpression value, SourceExpression result) {
        return new SearchWhen(value, result);
    }

    public static SearchedCaseSourceExpression case_(SourceExpression operand, List<? extends SearchWhen> whens,
            @Nullable SourceExpression elseExpression) {
        return new SearchedCaseSourceExpression(operand, whens, elseExpression);
    }

    public static DateSourceExpression date(SourceExpression operand) {
        return new DateSourceExpression(operand);
    }

    public static DateTimeSourceExpression dateTime(SourceExpression year, SourceExpression month,
            SourceExpression day, SourceExpression hours, SourceExpression minutes, SourceExpression seconds,
            SourceExpression nanos) {
        return new DateTimeSourceExpression(year, month, day, hours, minutes, seconds, nanos);
    }

    public static DateTimePartSourceExpression dateTimePart(SourceExpression operand, ChronoField part) {
        return new DateTimePartSourceExpression(operand, part);
    }

    public static DateDiffSourceExpression dateDiff(ChronoField part, SourceExpression startDate,
            SourceExpression endDate) {
        return new DateDiffSourceExpression(part, startDate, endDate);
    }

    public static DateAddSourceExpression dateAdd(ChronoField part, SourceExpression number, SourceExpression date) {
        return new DateAddSourceExpression(part, number, date);
    }

    public static AtTimeZoneSourceExpression atTimeZone(SourceExpression dateTime, SourceExpression timeZone) {
        return new AtTimeZoneSourceExpression(dateTime, timeZone);
    }

    public static DbEngDateTimeConvertSourceExpression dbEngDateTimeConvert(SourceExpression operand,
            ConversionType conversionType, int scale) {
        return new DbEngDateTimeConvertSourceExpression(operand, conversionType, scale);
    }

    public static CreateUUIDSourceExpression createUUID() {
        return new CreateUUIDSourceExpression();
    }

    public static GuardedValueSourceExpression guardedValue(BooleanSourceExpression condition,
            SourceExpression message, SourceExpression value) {
        return new GuardedValueSourceExpression(condition, message, value);
    }

    public static AssertSourceExpression assert_(BooleanSourceExpression expression, SourceExpression message) {
        return new AssertSourceExpression(expression, message);
    }

    public static AndSourceExpression and(BooleanSourceExpression left, BooleanSourceExpression right) {
        return new AndSourceExpression(left, right);
    }

    public static OrSourceExpression or(BooleanSourceExpression left, BooleanSourceExpression right) {
        return new OrSourceExpression(left, right);
    }

    public static NotSourceExpression not(BooleanSourceExpression operand) {
        return new NotSourceExpression(operand);
    }

    public static EqSourceExpression eq(SourceExpression left, SourceExpression right) {
        return new EqSourceExpression(left, right);
    }

    public static NeqSourceExpression neq(SourceExpression left, SourceExpression right) {
        return new NeqSourceExpression(left, right);
    }

    public static GtSourceExpression gt(SourceExpression left, SourceExpression right) {
        return new GtSourceExpression(left, right);
    }

    public static GteSourceExpression gte(SourceExpression left, SourceExpression right) {
        return new GteSourceExpression(left, right);
    }

    public static LtSourceExpression lt(SourceExpression left, SourceExpression right) {
        return new LtSourceExpression(left, right);
    }

    public static LteSourceExpression lte(SourceExpression left, SourceExpression right) {
        return new LteSourceExpression(left, right);
    }

    public static IsNullSourceExpression isNull(SourceExpression operand) {
        return new IsNullSourceExpression(operand);
    }

    public static NotNullSourceExpression notNull(SourceExpression operand) {
        return new NotNullSourceExpression(operand);
    }

    /**
     * operand IN (expressions); the list may be empty.
     */
    public static InSourceExpression in(SourceExpression operand, List<? extends SourceExpression> expressions) {
        return new InSourceExpression(operand, expressions);
    }

    public static InSubSourceSourceExpression in(SourceExpression operand, Source subSource) {
        return new InSubSourceSourceExpression(operand, subSource);
    }

    public static ExistsSourceExpression exists(Source subSource) {
        return new ExistsSourceExpression(subSource);
    }

    public static NotExistsSourceExpression notExists(Source subSource) {
        return new NotExistsSourceExpression(subSource);
    }

    public static LikeSourceExpression like(SourceExpression operand, SourceExpression pattern,
            @Nullable SourceExpression escapeCharacter) {
        return new LikeSourceExpression(operand, pattern, escapeCharacter);
    }
}
