/*
 * Checks source expressions against expected values. One test computes and filters fixed rows, and
 * another runs many expressions over a three-row PostgreSQL table both in memory and pushed into
 * SQL. A third checks failing guards, assertions, numeric casts and time zones, plus UUID
 * creation, in memory. Cases drives the PostgreSQL test: each call projects one expression as
 * column x beside k, orders by k, runs the tree through two processors, and adds a text to
 * failures for every mismatch, so one final assertion reports all broken cases together.
 */
package com._1c.dmf.sourceframework;

import static com._1c.dmf.source.expression.SourceExpressions.and;
import static com._1c.dmf.source.expression.SourceExpressions.assert_;
import static com._1c.dmf.source.expression.SourceExpressions.atTimeZone;
import static com._1c.dmf.source.expression.SourceExpressions.case_;
import static com._1c.dmf.source.expression.SourceExpressions.cast;
import static com._1c.dmf.source.expression.SourceExpressions.castArray;
import static com._1c.dmf.source.expression.SourceExpressions.castNumeric;
import static com._1c.dmf.source.expression.SourceExpressions.castToBool;
import static com._1c.dmf.source.expression.SourceExpressions.castToDate;
import static com._1c.dmf.source.expression.SourceExpressions.castToDateTime;
import static com._1c.dmf.source.expression.SourceExpressions.castToTime;
import static com._1c.dmf.source.expression.SourceExpressions.coalesce;
import static com._1c.dmf.source.expression.SourceExpressions.column;
import static com._1c.dmf.source.expression.SourceExpressions.compose;
import static com._1c.dmf.source.expression.SourceExpressions.concat;
import static com._1c.dmf.source.expression.SourceExpressions.constant;
import static com._1c.dmf.source.expression.SourceExpressions.createUUID;
import static com._1c.dmf.source.expression.SourceExpressions.date;
import static com._1c.dmf.source.expression.SourceExpressions.dateAdd;
import static com._1c.dmf.source.expression.SourceExpressions.dateDiff;
import static com._1c.dmf.source.expression.SourceExpressions.dateTime;
import static com._1c.dmf.source.expression.SourceExpressions.dateTimePart;
import static com._1c.dmf.source.expression.SourceExpressions.divide;
import static com._1c.dmf.source.expression.SourceExpressions.eq;
import static com._1c.dmf.source.expression.SourceExpressions.exists;
import static com._1c.dmf.source.expression.SourceExpressions.floor;
import static com._1c.dmf.source.expression.SourceExpressions.gt;
import static com._1c.dmf.source.expression.SourceExpressions.gte;
import static com._1c.dmf.source.expression.SourceExpressions.guardedValue;
import static com._1c.dmf.source.expression.SourceExpressions.in;
import static com._1c.dmf.source.expression.SourceExpressions.isNull;
import static com._1c.dmf.source.expression.SourceExpressions.leftPad;
import static com._1c.dmf.source.expression.SourceExpressions.length;
import static com._1c.dmf.source.expression.SourceExpressions.like;
import static com._1c.dmf.source.expression.SourceExpressions.lt;
import static com._1c.dmf.source.expression.SourceExpressions.max;
import static com._1c.dmf.source.expression.SourceExpressions.min;
import static com._1c.dmf.source.expression.SourceExpressions.modulo;
import static com._1c.dmf.source.expression.SourceExpressions.multiply;
import static com._1c.dmf.source.expression.SourceExpressions.negative;
import static com._1c.dmf.source.expression.SourceExpressions.neq;
import static com._1c.dmf.source.expression.SourceExpressions.not;
import static com._1c.dmf.source.expression.SourceExpressions.notExists;
import static com._1c.dmf.source.expression.SourceExpressions.notNull;
import static com._1c.dmf.source.expression.SourceExpressions.null_;
import static com._1c.dmf.source.expression.SourceExpressions.or;
import static com._1c.dmf.source.expression.SourceExpressions.plus;
import static com._1c.dmf.source.expression.SourceExpressions.positive;
import static com._1c.dmf.source.expression.SourceExpressions.rightPad;
import static com._1c.dmf.source.expression.SourceExpressions.rightTrim;
import static com._1c.dmf.source.expression.SourceExpressions.round;
import static com._1c.dmf.source.expression.SourceExpressions.searchWhen;
import static com._1c.dmf.source.expression.SourceExpressions.sourceFunction;
import static com._1c.dmf.source.expression.SourceExpressions.substring;
import static com._1c.dmf.source.expression.SourceExpressions.subtract;
import static com._1c.dmf.source.expression.SourceExpressions.toLower;
import static com._1c.dmf.source.expression.SourceExpressions.truncate;
import static com._1c.dmf.source.expression.SourceExpressions.when;
import static com._1c.dmf.sourceframework.TestData.id;
import static com._1c.dmf.sourceframework.TestData.row;
import static com._1c.dmf.sourceframework.TestData.rows;
import static com._1c.dmf.sourceframework.TestData.sqlName;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.source.OrderedSource.Order;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceException;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.SourceInvalidTimeZoneException;
import com._1c.dmf.source.Sources;
import com._1c.dmf.source.SqlSource;
import com._1c.dmf.source.SqlSourceId;
import com._1c.dmf.sourceframework.settings.SourceSettings;
import com._1c.dmf.sql.SqlType;
import com._1c.dmf.sql.types.postgresql.PostgresqlTypes;
import com._1c.dmf.sqlframework.ISqlExecutor;
import com._1c.dmf.sqlframework.postgresql.PostgresqlSqlExecutor;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.LocalTime;
import org.threeten.bp.temporal.ChronoField;

class ExpressionsTest {

    @Test
    void callerComputesAndFiltersFixedRows() throws Exception {
        // Created from an empty map, since the sources here are fixed rows only.
        ISourceProcessor processor = new SourceProcessorFactory().create(ImmutableMap.of());
        Source goods = Sources.fixedDataSource(id("g"), Sources.columns("name", "price", "count"), ImmutableList.of(
                new Object[] { "Tea", new BigDecimal("2.50"), 3 }, new Object[] { "toast", new BigDecimal("1.25"), null },
                new Object[] { null, new BigDecimal("3.00"), 1 }, new Object[] { "milk", new BigDecimal("1.00"), 2 }));
        // Tea and toast match t%, so the pattern ignores case here; milk does not match, and the
        // null name gives no match. Tea gives 2.50 × 3, and toast's null count becomes 0 through
        // coalesce.
        Source source = Sources.projectionSource(id("p"),
                Sources.filteredSource(goods, like(column(id("g"), id("name")), constant("t%"), null)),
                Sources.orderedColumns(Sources.columns("label", "total"), ImmutableList.of(
                        concat(toLower(column(id("g"), id("name"))), constant(":")),
                        multiply(column(id("g"), id("price")), coalesce(column(id("g"), id("count")), constant(0))))));

        assertEquals(ImmutableList.of(row("tea:", new BigDecimal("7.5")), row("toast:", BigDecimal.ZERO)),
                rows(processor.execute(processor.optimize(source))));
    }

    /**
     * Each expression is evaluated in memory over the rows of a table (no optional optimization) and
     * pushed into PostgreSQL (full optimization); both must give the expected values of its rows.
     */
    @Test
    void expressionsGiveSameValuesInMemoryAndInPostgresql() throws Exception {
        // Closed when the test ends, after both tables have been created and every case has been
        // run through it.
        try (PostgresqlSqlExecutor executor = new PostgresqlSqlExecutor()) {
            // Arguments alternate column name and type, followed by the rows. Row 3 is null in
            // most columns, which is why most third expected values are null; its l = 5 and b =
            // false are not null.
            TestData.createTable(executor, "expressions_values",
                    ImmutableList.of("k", PostgresqlTypes.integer(), "i", PostgresqlTypes.integer(),
                            "l", PostgresqlTypes.bigInteger(), "d", PostgresqlTypes.doublePrecision(),
                            "n", PostgresqlTypes.numeric(12, 4), "s", PostgresqlTypes.text(),
                            "dt", PostgresqlTypes.timestamp(), "dd", PostgresqlTypes.date(), "b", PostgresqlTypes.boolean_()),
                    new Object[] { 1, 7, 3L, 2.5, new BigDecimal("10.2500"), "Tea  ",
                            LocalDateTime.of(2020, 1, 31, 10, 15, 30, 123000000), LocalDate.of(2020, 2, 29), true },
                    new Object[] { 2, -7, -4L, -2.7, new BigDecimal("-1.0050"), "a%b_c",
                            LocalDateTime.of(2021, 12, 31, 23, 59, 59), LocalDate.of(2019, 1, 1), false },
                    new Object[] { 3, null, 5L, null, null, null, null, null, false });
            // The null code makes IN over this table unknown rather than false for values that are
            // not in it.
            TestData.createTable(executor, "expressions_codes", ImmutableList.of("code", PostgresqlTypes.integer()),
                    new Object[] { 7 }, new Object[] { null });
            // The Java classes follow the column names one to one, and each matches its PostgreSQL
            // type above.
            Source table = Sources.tableSource(id("v"), sqlName("expressions_values"),
                    Lists.transform(ImmutableList.of("k", "i", "l", "d", "n", "s", "dt", "dd", "b"), TestData::sqlName),
                    ImmutableList.of(Integer.class, Integer.class, Long.class, Double.class, BigDecimal.class, String.class,
                            LocalDateTime.class, LocalDate.class, Boolean.class));
            Source codes = Sources.tableSource(id("c"), sqlName("expressions_codes"), ImmutableList.of(sqlName("code")),
                    ImmutableList.of(Integer.class));
            // Each call on cases below checks the values of rows k = 1, 2, 3 in that order.
            Cases cases = new Cases(executor, table);

            // arithmetic, with the wider of Integer, Long, Double and BigDecimal
            cases.sql(plus(v("i"), v("l")), 10L, -11L, null);
            // 7 + 2.5 = 9.5 and -7 + -2.7 = -9.7, both as Double.
            cases.sql(plus(v("i"), v("d")), 9.5, -9.7, null);
            // 3 - 10.25 = -7.25 and -4 - (-1.005) = -2.995, as BigDecimal.
            cases.sql(subtract(v("l"), v("n")), decimal("-7.25"), decimal("-2.995"), null);
            // 10.25 × 2.5 = 25.625 and -1.005 × -2.7 = 2.7135.
            cases.sql(multiply(v("n"), v("d")), decimal("25.625"), decimal("2.7135"), null);
            // Integer division truncates toward zero: 7 / 2 = 3 and -7 / 2 = -3.
            cases.sql(divide(v("i"), constant(2)), 3, -3, null);
            cases.sql(divide(v("d"), constant(2)), 1.25, -1.35, null);
            // 10.25 / 4 = 2.5625 and -1.005 / 4 = -0.25125, with no rounding.
            cases.sql(divide(v("n"), constant(4)), decimal("2.5625"), decimal("-0.25125"), null);
            // The remainder takes the sign of the dividend: -7 mod 3 = -1.
            cases.sql(modulo(v("i"), constant(3)), 1, -1, null);
            // 10.25 mod 3 = 1.25, and -1.005 mod 3 stays -1.005 because its magnitude is below 3.
            cases.sql(modulo(v("n"), constant(new BigDecimal("3"))), decimal("1.25"), decimal("-1.005"), null);
            cases.sql(negative(v("n")), decimal("-10.25"), decimal("1.005"), null);
            cases.sql(positive(v("d")), 2.5, -2.7, null);
            // comparison, also of different numeric classes
            cases.sql(gt(v("i"), v("l")), true, false, null);
            // 3 < 2.5 is false and -4 < -2.7 is true; for row 3, 5 < null is unknown.
            cases.sql(lt(v("l"), v("d")), false, true, null);
            // Trailing spaces count, so only the exact Tea plus two spaces is equal.
            cases.sql(neq(v("s"), constant("Tea  ")), false, true, null);
            cases.sql(gte(v("dt"), constant(LocalDateTime.of(2021, 1, 1, 0, 0))), false, true, null);
            // three-valued logic
            cases.sql(and(gt(v("i"), constant(0)), castToBool(v("b"))), true, false, false);
            // Row 3 is unknown OR true, which is true.
            cases.sql(or(gt(v("i"), constant(0)), not(castToBool(v("b")))), true, true, true);
            // Row 3 is unknown OR false, which stays unknown.
            cases.sql(or(lt(v("i"), constant(0)), castToBool(v("b"))), true, true, null);
            cases.sql(not(gt(v("i"), constant(0))), false, true, null);
            cases.sql(like(v("s"), constant("t%"), null), true, false, null);
            // The underscore matches exactly one character: a, then %, then b, then the rest of
            // a%b_c.
            cases.sql(like(v("s"), constant("a_b%"), null), false, true, null);
            // With ! as the escape character, the % and _ in the pattern are literal, so only
            // a%b_c matches.
            cases.sql(like(v("s"), constant("a!%b!_c"), constant("!")), false, true, null);
            // The + in the pattern is literal; concatenating null gives null, so row 3 stays
            // unknown.
            cases.sql(like(concat(v("s"), constant("+1")), constant("%+1"), null), true, true, null);
            cases.sql(in(v("i"), ImmutableList.of(constant(7), constant(1))), true, false, null);
            // -7 matches neither 7 nor null, and the null member makes the result unknown rather
            // than false.
            cases.sql(in(v("i"), ImmutableList.of(constant(7), null_())), true, null, null);
            // Same outcome as the list with a null, because the codes table holds 7 and null.
            cases.sql(in(v("i"), Sources.projectionSource(id("q"), codes,
                    Sources.orderedColumns(Sources.columns("code"), ImmutableList.of(column(id("c"), id("code")))))),
                    true, null, null);
            // For row 3, code = null is never true, so EXISTS is false rather than unknown.
            cases.sql(exists(Sources.filteredSource(codes, eq(column(id("c"), id("code")), v("i")))), true, false, false);
            cases.sql(notExists(Sources.filteredSource(codes, eq(column(id("c"), id("code")), v("i")))), false, true, true);
            // For row 3 both conditions are unknown, so the else branch none is taken.
            cases.sql(case_(ImmutableList.of(when(gt(v("i"), constant(0)), constant("pos")),
                    when(lt(v("i"), constant(0)), constant("neg"))), constant("none")), "pos", "neg", "none");
            // With no else branch, an unmatched row gives null.
            cases.sql(case_(ImmutableList.of(when(gt(v("i"), constant(0)), constant("pos"))), null), "pos", null, null);
            // A null operand matches no search value, so row 3 falls to other.
            cases.sql(case_(v("i"), ImmutableList.of(searchWhen(constant(7), constant("seven")),
                    searchWhen(constant(-7), constant("minus"))), constant("other")), "seven", "minus", "other");
            // casts
            cases.sql(cast(v("i"), BigDecimal.class), decimal("7"), decimal("-7"), null);
            // Kept in memory; 2.5 + 2.5 cast to BigDecimal equals 5, while row 2 gives -5.4.
            cases.memory(eq(cast(plus(v("d"), v("d")), BigDecimal.class), constant(decimal("5"))), true, false, null);
            cases.sql(cast(v("d"), Integer.class), 2, -2, null);
            // The fractions are dropped: 10.25 gives 10 and -1.005 gives -1.
            cases.sql(cast(v("n"), Long.class), 10L, -1L, null);
            // Scale 2 rounds -1.005 to -1.01 and leaves 10.25 unchanged.
            cases.sql(castNumeric(v("n"), 10, 2, PostgresqlTypes.numeric(10, 2)), decimal("10.25"), decimal("-1.01"), null);
            // Cut to 3 characters: Tea plus two spaces gives Tea, and a%b_c gives a%b.
            cases.sql(castArray(v("s"), 3, true, PostgresqlTypes.varchar(3)), "Tea", "a%b", null);
            // Padded with spaces to 8 characters: Tea plus two spaces gains three more.
            cases.sql(castArray(v("s"), 8, false, new SqlType(DatabaseType.POSTGRESQL, "char", 8)), "Tea     ",
                    "a%b_c   ", null);
            // Row 3's b is false, not null, so the cast gives false.
            cases.sql(castToBool(v("b")), true, false, false);
            cases.sql(castToDate(v("dt")), LocalDate.of(2020, 1, 31), LocalDate.of(2021, 12, 31), null);
            cases.sql(castToDateTime(v("dd")), LocalDateTime.of(2020, 2, 29, 0, 0), LocalDateTime.of(2019, 1, 1, 0, 0), null);
            cases.sql(castToTime(v("dt")), LocalTime.of(10, 15, 30, 123000000), LocalTime.of(23, 59, 59), null);
            // nulls
            cases.sql(coalesce(v("i"), constant(0)), 7, -7, 0);
            cases.sql(isNull(v("i")), false, false, true);
            cases.sql(notNull(v("s")), true, true, false);
            // strings
            cases.sql(concat(v("s"), constant("!")), "Tea  !", "a%b_c!", null);
            // Positions are 1-based: from position 2, three characters of Tea plus two spaces are
            // ea and one space.
            cases.sql(substring(v("s"), constant(2), constant(3)), "ea ", "%b_", null);
            // Start 0 with length 3 covers positions 0 to 2, of which only 1 and 2 exist, giving
            // Te.
            cases.sql(substring(v("s"), constant(0), constant(3)), "Te", "a%", null);
            cases.sql(rightTrim(v("s")), "Tea", "a%b_c", null);
            cases.sql(toLower(v("s")), "tea  ", "a%b_c", null);
            cases.memory(leftPad(v("s"), 7, '*'), "**Tea  ", "**a%b_c", null);
            // A target shorter than the string keeps its rightmost characters: the two trailing
            // spaces, and _c.
            cases.memory(leftPad(v("s"), 2, '*'), "  ", "_c", null);
            cases.memory(rightPad(v("s"), 7, '*'), "Tea  **", "a%b_c**", null);
            // Trailing spaces are counted, so Tea plus two spaces has length 5.
            cases.memory(length(v("s")), 5, 5, null);
            cases.memory(min(v("i"), constant(0)), 0, -7, null);
            cases.memory(max(v("n"), constant(BigDecimal.ZERO)), decimal("10.25"), BigDecimal.ZERO, null);
            // date and time
            cases.sql(dateAdd(ChronoField.DAY_OF_MONTH, constant(3), v("dt")),
                    LocalDateTime.of(2020, 2, 3, 10, 15, 30, 123000000), LocalDateTime.of(2022, 1, 3, 23, 59, 59), null);
            // Adding a month to 31 January 2020 clamps to the last day of the month, 29 February.
            cases.sql(dateAdd(ChronoField.MONTH_OF_YEAR, constant(1), v("dt")),
                    LocalDateTime.of(2020, 2, 29, 10, 15, 30, 123000000), LocalDateTime.of(2022, 1, 31, 23, 59, 59), null);
            // 29 February 2020 plus a year clamps to 28 February 2021.
            cases.sql(dateAdd(ChronoField.YEAR, constant(1), v("dd")), LocalDate.of(2021, 2, 28), LocalDate.of(2020, 1, 1),
                    null);
            // PostgreSQL gives these differences as Integer: only their values are compared there
            cases.sqlNumbers(dateDiff(ChronoField.HOUR_OF_DAY, v("dd"), v("dt")), -685L, 26303L, null);
            // Whole months elapsed: 31 January 2020 to 1 January 2022 is 23, and 31 December 2021
            // to 1 January 2022 is 0.
            cases.sqlNumbers(dateDiff(ChronoField.MONTH_OF_YEAR, v("dt"), constant(LocalDateTime.of(2022, 1, 1, 0, 0))),
                    23L, 0L, null);
            cases.sql(dateTimePart(v("dt"), ChronoField.YEAR), 2020, 2021, null);
            // Monday is 1, and both 31 January 2020 and 31 December 2021 fall on a Friday.
            cases.sql(dateTimePart(v("dt"), ChronoField.DAY_OF_WEEK), 5, 5, null);
            // 29 February is day 31 + 29 = 60 of the year.
            cases.sql(dateTimePart(v("dd"), ChronoField.DAY_OF_YEAR), 60, 1, null);
            cases.sql(dateTimePart(v("dt"), ChronoField.MILLI_OF_SECOND), 123, 0, null);
            // Seconds since the epoch with the local value read as UTC: 2020-01-01 gives
            // 1577836800, plus 30 days and 10:15:30 gives 1580465730, and the milliseconds form
            // the fraction.
            cases.sql(dateTimePart(v("dt"), ChronoField.INSTANT_SECONDS), decimal("1580465730.123"), decimal("1640995199"),
                    null);
            // Unlike castToDate, this keeps a LocalDateTime, at midnight.
            cases.sql(date(v("dt")), LocalDateTime.of(2020, 1, 31, 0, 0), LocalDateTime.of(2021, 12, 31, 0, 0), null);
            // k is never null, so row 3 also gets a value; 7000000 nanoseconds is 7 milliseconds.
            cases.sql(dateTime(plus(constant(2000), v("k")), constant(2), constant(3), constant(4), constant(5), constant(6),
                    constant(7000000)), LocalDateTime.of(2001, 2, 3, 4, 5, 6, 7000000),
                    LocalDateTime.of(2002, 2, 3, 4, 5, 6, 7000000), LocalDateTime.of(2003, 2, 3, 4, 5, 6, 7000000));
            // The value is taken as UTC and then shown in Moscow time, three hours later, so
            // 23:59:59 moves to 02:59:59 on the next day.
            cases.sql(atTimeZone(atTimeZone(v("dt"), constant("UTC")), constant("Europe/Moscow")),
                    LocalDateTime.of(2020, 1, 31, 13, 15, 30, 123000000), LocalDateTime.of(2022, 1, 1, 2, 59, 59), null);
            // rounding
            cases.sql(round(v("n"), 1), decimal("10.3"), decimal("-1"), null);
            cases.sql(round(v("n"), 3), decimal("10.25"), decimal("-1.005"), null);
            // Floor goes toward negative infinity, so -1.005 becomes -2.
            cases.sql(floor(v("n")), decimal("10"), decimal("-2"), null);
            // Truncation drops digits without rounding: 10.25 gives 10.2.
            cases.sql(truncate(v("n"), constant(1)), decimal("10.2"), decimal("-1"), null);
            cases.memory(truncate(plus(v("d"), constant(-4.8)), constant(2)), -2.3, -7.5, null);
            // the caller's functions and guards stay in memory
            cases.memory(compose(v("i"), value -> (Integer) value * 2, Integer.class), 14, -14, null);
            // The function is still called when its arguments are null, and string concatenation
            // gives null/null.
            cases.memory(sourceFunction(ImmutableList.of(v("i"), v("s")), args -> args[0] + "/" + args[1], String.class),
                    "7/Tea  ", "-7/a%b_c", "null/null");
            // The guard condition is always true, so the value passes through unchanged and the
            // message is never raised.
            cases.memory(guardedValue(constant(true), constant("never"), v("i")), 7, -7, null);

            // Every case has already been run, so this single assertion lists all of their
            // failures together.
            assertEquals(ImmutableList.of(), cases.failures);
        }
    }

    @Test
    void failuresOfGuardsAssertionsCastsAndTimeZonesInMemory() throws Exception {
        ISourceProcessor processor = new SourceProcessorFactory().create(ImmutableMap.of());
        Source rows = Sources.fixedDataSource(id("r"), Sources.columns("k"),
                ImmutableList.of(new Object[] { 1 }, new Object[] { 2 }));
        SourceExpression k = column(id("r"), id("k"));

        // Row 2 fails k < 2, and the test expects the message with its surrounding spaces trimmed.
        SourceAssertionException plain = assertThrows(SourceAssertionException.class,
                () -> run(processor, project(rows, guardedValue(lt(k, constant(2)), constant(" k is too big "), k))));
        assertEquals("k is too big", plain.getMessage());
        assertFalse(plain.isAssertMessageJson());

        String json = "{\"message\": \"k is too big\", \"code\": 7}";
        // The message is JSON, so getMessage is expected to give its message field while
        // getAssertionMessage keeps the whole text.
        SourceAssertionException parsed = assertThrows(SourceAssertionException.class,
                () -> run(processor, Sources.filteredSource(rows, assert_(lt(k, constant(2)), constant(json)))));
        assertEquals("k is too big", parsed.getMessage());
        assertTrue(parsed.isAssertMessageJson());
        assertEquals(json, parsed.getAssertionMessage());
        // k > 0 holds for both rows, so the assertion passes them through unchanged.
        assertEquals(ImmutableList.of(row(1), row(2)),
                run(processor, Sources.filteredSource(rows, assert_(gt(k, constant(0)), constant(json)))));

        // 1234.5 needs four integer digits, but numeric(5, 2) allows three.
        assertThrows(SourceException.class, () -> run(processor,
                project(rows, castNumeric(constant(new BigDecimal("1234.5")), 5, 2, PostgresqlTypes.numeric(5, 2)))));

        assertThrows(SourceInvalidTimeZoneException.class, () -> run(processor,
                project(rows, atTimeZone(constant(LocalDateTime.of(2020, 1, 1, 0, 0)), constant("Nowhere/Land")))));

        // One UUID per row, and the two rows must get different values.
        List<List<Object>> uuids = run(processor, project(rows, createUUID()));
        assertTrue(uuids.get(0).get(0) instanceof UUID);
        assertNotEquals(uuids.get(0), uuids.get(1));
    }

    private static List<List<Object>> run(ISourceProcessor processor, Source source) throws Exception {
        return rows(processor.execute(processor.optimize(source)));
    }

    /**
     * Wraps one expression as column x of a projection named p, so run returns one value per row.
     */
    private static Source project(Source source, SourceExpression expression) {
        return Sources.projectionSource(id("p"), source,
                Sources.orderedColumns(Sources.columns("x"), ImmutableList.of(expression)));
    }

    /**
     * Column of the PostgreSQL table source, which is named v.
     */
    private static SourceExpression v(String name) {
        return column(id("v"), id(name));
    }

    private static BigDecimal decimal(String value) {
        return new BigDecimal(value);
    }

    /**
     * Runs each expression as column x of a projection of the table ordered by k, and collects
     * every difference from the expected values.
     */
    private static final class Cases {

        /**
         * Full optimization is turned off, so expressions are evaluated in memory over the rows
         * read from the table.
         */
        private final ISourceProcessor inMemory;
        /**
         * Created from the executor alone; check expects this processor to turn the whole tree
         * into one SqlSource for cases marked sql.
         */
        private final ISourceProcessor pushed;
        private final Source table;
        private final List<String> failures = new ArrayList<>();
        /**
         * Counts the cases so that each failure text names the case it came from.
         */
        private int number;

        Cases(ISqlExecutor executor, Source table) {
            this.inMemory = new SourceProcessorFactory().create(SourceSettings.builder().setFullOptimization(false).build(),
                    ImmutableMap.of(SqlSourceId.defaultId(), executor), ImmutableMap.of(), ImmutableMap.of(), null);
            this.pushed = new SourceProcessorFactory().create(executor);
            this.table = table;
        }

        /** The expression goes into the SQL query. */
        void sql(SourceExpression expression, Object... expected) throws Exception {
            check(expression, true, false, expected);
        }

        /** As {@link #sql}, but numbers read from PostgreSQL may be of another class. */
        void sqlNumbers(SourceExpression expression, Object... expected) throws Exception {
            check(expression, true, true, expected);
        }

        /** The expression is evaluated in memory over the rows of the query. */
        void memory(SourceExpression expression, Object... expected) throws Exception {
            check(expression, false, false, expected);
        }

        private void check(SourceExpression expression, boolean intoSql, boolean anyNumberClass, Object... expected)
                throws Exception {
            // Projects k beside x and orders by k ascending, so values always come back in the row
            // order 1, 2, 3 that the expected values follow.
            Source source = Sources.orderedSource(
                    Sources.projectionSource(id("p"), table, Sources.orderedColumns(Sources.columns("k", "x"),
                            ImmutableList.of(v("k"), expression))),
                    ImmutableList.of(Sources.orderBy(column(id("p"), id("k")), Order.ASC)));
            List<Object> expectedValues = Arrays.asList(expected);
            // For example, #3 followed by the class name of the expression.
            String name = "#" + ++number + " " + expression.getClass().getSimpleName();
            // The in-memory results are always compared with exact classes, whatever the case asks
            // for.
            compare("in memory", name, expectedValues, values(inMemory, inMemory.optimize(source)), false);
            Source optimized = pushed.optimize(source);
            // If the optimized tree is not a single SqlSource, part of it stays in memory, and the
            // failure is recorded while the values are still compared.
            if (intoSql && !(optimized instanceof SqlSource)) {
                failures.add(name + ": not pushed into SQL");
            }
            compare("in SQL", name, expectedValues, values(pushed, optimized), anyNumberClass);
        }

        private void compare(String where, String name, List<Object> expected, List<Object> actual,
                boolean anyNumberClass) {
            // A size mismatch fails the case without comparing any values.
            boolean same = expected.size() == actual.size();
            for (int i = 0; same && i < expected.size(); i++) {
                Object e = expected.get(i);
                Object a = actual.get(i);
                // With anyNumberClass, numbers are compared by value through BigDecimal, so
                // Integer -685 equals Long -685; otherwise both equality and the same class are
                // required, so 10 and 10L differ.
                same = anyNumberClass && e instanceof Number && a instanceof Number
                        ? new BigDecimal(e.toString()).compareTo(new BigDecimal(a.toString())) == 0
                        : e == null ? a == null : e.equals(a) && e.getClass() == a.getClass();
            }
            if (!same) {
                failures.add(name + " " + where + ": " + actual + " instead of " + expected);
            }
        }

        /**
         * Returns column 1, which is x, of each row. An exception becomes a single string entry,
         * so the case fails on its size or value and the remaining cases still run.
         */
        private static List<Object> values(ISourceProcessor processor, Source source) {
            List<Object> values = new ArrayList<>();
            try {
                for (List<Object> row : rows(processor.execute(source))) {
                    values.add(row.get(1));
                }
            } catch (Exception e) {
                values.add(e.toString());
            }
            return values;
        }
    }
}
