/*
 * For PostgreSQL, builds a date-time from seven SQL-marked parts, from year through nanoseconds.
 * Each part is formatted as zero-padded text with to_char, the pieces are joined with separators
 * into one string, and that string is cast to timestamp. Marking happens only when every part is
 * an SQL marker and the visitor finds a common SQL source for them; otherwise the original
 * expression is returned.
 */
package com._1c.dmf.internal.sourceframework.optimizers.mark.postgresql;

import static com._1c.dmf.sql.expressions.SqlExpressions.cast;
import static com._1c.dmf.sql.expressions.SqlExpressions.concat;
import static com._1c.dmf.sql.expressions.SqlExpressions.divide;
import static com._1c.dmf.sql.expressions.SqlExpressions.toChar;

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
import com._1c.dmf.sql.types.postgresql.PostgresqlTypes;

import java8.util.stream.RefStreams;
import java8.util.stream.Stream;

/**
 * Маркер даты и времени для от года до миллисекунд для PostgreSQL.
 */
public final class PostgresqlDateTimeExpressionMarkEvaluator
        implements IExpressionMarkEvaluator<DateTimeSourceExpression> {

    /**
     * Divisor that turns the nanoseconds part into milliseconds before they are formatted as the
     * fractional seconds.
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
        // The concatenated expression belongs to one source, so all seven markers must share it.
        // When isCommonSource is false, the original expression is returned.
        CommonSource commonSource = visitor.getCommonSource(yearExpression, monthExpression, dayExpression,
                hoursExpression, minutesExpression, secondsExpression, nanosExpression);
        if (commonSource.isCommonSource()) {
            // In to_char, FM drops padding blanks, 0 forces a digit and 9 prints a digit only when
            // it is significant. So "FM990000" gives at least four digits and up to six: 2023
            // gives "2023" and 987 gives "0987".
            SqlExpression year = toChar(yearExpression.getSqlExpression(), "FM990000");
            // "FM00" pads to two digits, so month 3 becomes "03". The same pattern is used for
            // day, hours, minutes and seconds.
            SqlExpression month = toChar(monthExpression.getSqlExpression(), "FM00");
            SqlExpression day = toChar(dayExpression.getSqlExpression(), "FM00");
            SqlExpression hours = toChar(hoursExpression.getSqlExpression(), "FM00");
            SqlExpression minutes = toChar(minutesExpression.getSqlExpression(), "FM00");
            SqlExpression seconds = toChar(secondsExpression.getSqlExpression(), "FM00");
            // Three forced digits keep the fraction exact. For example, 5000000 ns becomes 5 ms
            // and is printed as "005", so the text reads .005 rather than .5.
            SqlExpression millis = toChar(divide(nanosExpression.getSqlExpression(), NANOS_PER_MILLI), "FM000");
            // строка вида "YYYY-MM-DD HH:MI:SS.MS", приводимая к timestamp
            SqlExpression sqlExpression = cast(concat(year, SqlExpressions.constant("-"),
                    month, SqlExpressions.constant("-"),
                    day, SqlExpressions.constant(" "),
                    hours, SqlExpressions.constant(":"),
                    minutes, SqlExpressions.constant(":"),
                    seconds, SqlExpressions.constant("."),
                    millis),
                    PostgresqlTypes.timestamp());

            // Returns a localDateTime marker over the common source with column number -1. Its
            // source expression is a new dateTime built from the seven parts' source expressions.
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
        return RefStreams.of(DatabaseType.POSTGRESQL);
    }

    @Override
    public Class<DateTimeSourceExpression> evaluableType() {
        return DateTimeSourceExpression.class;
    }
}
