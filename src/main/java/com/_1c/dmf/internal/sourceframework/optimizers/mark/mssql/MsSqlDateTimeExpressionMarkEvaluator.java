/*
 * Builds one MS SQL date-time expression from seven parts, from year through nanoseconds. This
 * happens only when every part is already an SQL marker and the visitor finds a common SQL source
 * for all of them. The value is made by nested date additions, starting from a fixed base
 * timestamp and applying each part as an offset. In every other case the original expression is
 * returned unchanged.
 */
package com._1c.dmf.internal.sourceframework.optimizers.mark.mssql;

import static com._1c.dmf.sql.expressions.SqlExpressions.dateAdd;
import static com._1c.dmf.sql.expressions.SqlExpressions.divide;
import static com._1c.dmf.sql.expressions.SqlExpressions.plus;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.internal.sourceframework.optimizers.IExpressionMarkEvaluator;
import com._1c.dmf.internal.sourceframework.optimizers.ISqlExpressionMarker;
import com._1c.dmf.internal.sourceframework.optimizers.Markers;
import com._1c.dmf.internal.sourceframework.optimizers.mark.CommonSource;
import com._1c.dmf.internal.sourceframework.optimizers.mark.MarkVisitor;
import com._1c.dmf.source.ResultType;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.expression.DateTimeSourceExpression;
import com._1c.dmf.source.expression.SourceExpressions;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.expressions.SqlExpressions;

import java8.util.stream.RefStreams;
import java8.util.stream.Stream;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.temporal.ChronoField;

/**
 * Маркер даты и времени для от года до миллисекунд для MS SQL.
 */
public final class MsSqlDateTimeExpressionMarkEvaluator
        implements IExpressionMarkEvaluator<DateTimeSourceExpression> {

    /**
     * Base timestamp that the nested additions start from. Adding (year - 2000) years to it lands
     * on January 1 of the requested year, which is why the month and day are later applied minus
     * one.
     */
    private static final LocalDateTime START_DATE = LocalDateTime.of(2000, 1, 1, 0, 0);

    /**
     * Divisor that turns the nanoseconds part into milliseconds, the finest unit added to the
     * base.
     */
    private static final int NANOS_PER_MILLI = 1000000;

    @Override
    public SourceExpression tryToMark(MarkVisitor visitor, DateTimeSourceExpression expression) {
        // A single part that is not an SQL marker leaves the whole expression unmarked.
        if (!(expression.getYearExpression() instanceof ISqlExpressionMarker
                && expression.getMonthExpression() instanceof ISqlExpressionMarker
                && expression.getDayExpression() instanceof ISqlExpressionMarker
                && expression.getHoursExpression() instanceof ISqlExpressionMarker
                && expression.getMinutesExpression() instanceof ISqlExpressionMarker
                && expression.getSecondsExpression() instanceof ISqlExpressionMarker
                && expression.getNanosExpression() instanceof ISqlExpressionMarker)) {
            return expression;
        }
        ISqlExpressionMarker yearExpression = (ISqlExpressionMarker) expression.getYearExpression();
        ISqlExpressionMarker monthExpression = (ISqlExpressionMarker) expression.getMonthExpression();
        ISqlExpressionMarker dayExpression = (ISqlExpressionMarker) expression.getDayExpression();
        ISqlExpressionMarker hoursExpression = (ISqlExpressionMarker) expression.getHoursExpression();
        ISqlExpressionMarker minutesExpression = (ISqlExpressionMarker) expression.getMinutesExpression();
        ISqlExpressionMarker secondsExpression = (ISqlExpressionMarker) expression.getSecondsExpression();
        ISqlExpressionMarker nanosExpression = (ISqlExpressionMarker) expression.getNanosExpression();
        // The result is one SQL expression bound to a single source, so all seven markers must
        // share one. When isCommonSource is false, the code falls through and returns the original
        // expression.
        CommonSource commonSource = visitor.getCommonSource(yearExpression, monthExpression, dayExpression,
                hoursExpression, minutesExpression, secondsExpression, nanosExpression);
        if (commonSource.isCommonSource()) {
            SqlExpression year = yearExpression.getSqlExpression();
            SqlExpression month = monthExpression.getSqlExpression();
            SqlExpression day = dayExpression.getSqlExpression();
            SqlExpression hours = hoursExpression.getSqlExpression();
            SqlExpression minutes = minutesExpression.getSqlExpression();
            SqlExpression seconds = secondsExpression.getSqlExpression();
            // Scales nanoseconds to milliseconds; for example, 250000000 ns gives 250.
            SqlExpression millis = divide(nanosExpression.getSqlExpression(), NANOS_PER_MILLI);
            // The additions run innermost first: years, months, days, hours, minutes, seconds,
            // then milliseconds. Month and day are reduced by one because the base is already
            // January 1. For example, 2023-03-15 10:20:30.250 becomes 2000-01-01 plus 23 years
            // (2023-01-01), plus 2 months (2023-03-01), plus 14 days (2023-03-15), then 10 hours,
            // 20 minutes, 30 seconds and 250 ms.
            SqlExpression sqlExpression = dateAdd(ChronoField.MILLI_OF_SECOND, millis,
                    dateAdd(ChronoField.SECOND_OF_MINUTE, seconds,
                            dateAdd(ChronoField.MINUTE_OF_HOUR, minutes,
                                    dateAdd(ChronoField.HOUR_OF_DAY, hours,
                                            dateAdd(ChronoField.DAY_OF_MONTH,
                                                    plus(day, SqlExpressions.constant(-1)),
                                                    dateAdd(ChronoField.MONTH_OF_YEAR,
                                                            plus(month, SqlExpressions.constant(-1)),
                                                            dateAdd(ChronoField.YEAR,
                                                                    plus(year,
                                                                            SqlExpressions.constant(-START_DATE
                                                                                    .getYear())),
                                                                    SqlExpressions.constant(START_DATE))))))));
            // Returns a localDateTime marker over the common source with column number -1. Its
            // source expression is a new dateTime built from the seven parts' source expressions,
            // in the same order.
            return Markers.createMarker(sqlExpression, ResultType.localDateTime(), commonSource.getSqlSource(), -1,
                    SourceExpressions.dateTime(yearExpression.getSourceExpression(),
                            monthExpression.getSourceExpression(), dayExpression.getSourceExpression(),
                            hoursExpression.getSourceExpression(), minutesExpression.getSourceExpression(),
                            secondsExpression.getSourceExpression(), nanosExpression.getSourceExpression()));
        }
        return expression;
    }

    @Override
    public Stream<DatabaseType> supportedDbTypes() {
        return RefStreams.of(DatabaseType.MS_SQL_SERVER);
    }

    @Override
    public Class<DateTimeSourceExpression> evaluableType() {
        return DateTimeSourceExpression.class;
    }
}
