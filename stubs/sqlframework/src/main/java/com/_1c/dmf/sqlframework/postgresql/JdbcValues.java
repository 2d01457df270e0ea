/*
 * Converts values in both directions at the JDBC boundary. bind turns threetenbp dates and times
 * into java.time values before calling setObject. read fetches a column according to its
 * PostgreSQL type name, turns java.time results back into threetenbp, and hands everything else to
 * convert, which produces the class the caller asked for.
 */
package com._1c.dmf.sqlframework.postgresql;

import com.e1c.annotations.Nullable;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.UUID;

import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.LocalTime;
import org.threeten.bp.OffsetDateTime;
import org.threeten.bp.ZonedDateTime;

/**
 * Stand-in for the module com._1c.dmf.sqlframework, which can't be had: values between Java and
 * JDBC; dates and times are threetenbp values on the Java side and java.time values for the driver.
 */
final class JdbcValues {

    private JdbcValues() {
    }

    static void bind(PreparedStatement statement, int index, @Nullable Object value) throws SQLException {
        if (value == null) {
            statement.setNull(index, Types.NULL);
        } else if (value instanceof LocalDate) {
            statement.setObject(index, toJava((LocalDate) value));
        } else if (value instanceof LocalTime) {
            statement.setObject(index, toJava((LocalTime) value));
        } else if (value instanceof LocalDateTime) {
            statement.setObject(index, toJava((LocalDateTime) value));
        } else if (value instanceof ZonedDateTime || value instanceof OffsetDateTime) {
            // A ZonedDateTime is reduced to its offset, so the zone rules are dropped and only the
            // local date-time and the offset reach the driver.
            OffsetDateTime dateTime = value instanceof ZonedDateTime ? ((ZonedDateTime) value).toOffsetDateTime()
                    : (OffsetDateTime) value;
            statement.setObject(index, java.time.OffsetDateTime.of(toJava(dateTime.toLocalDateTime()),
                    java.time.ZoneOffset.ofTotalSeconds(dateTime.getOffset().getTotalSeconds())));
        } else if (value instanceof Character) {
            statement.setString(index, value.toString());
        } else if (value instanceof byte[]) {
            statement.setBytes(index, (byte[]) value);
        } else {
            // Numbers, texts, booleans and UUIDs are known to the driver as they are.
            statement.setObject(index, value);
        }
    }

    /**
     * Reads a column of the current row as the class asked for.
     *
     * @param typeName
     *            the PostgreSQL type of the column
     */
    @Nullable
    static <T> T read(ResultSet resultSet, int index, String typeName, Class<T> clazz) throws SQLException {
        Object value;
        switch (typeName) {
            case "date":
                value = fromJava(resultSet.getObject(index, java.time.LocalDate.class));
                break;
            case "time":
                value = fromJava(resultSet.getObject(index, java.time.LocalTime.class));
                break;
            case "timestamp":
                value = fromJava(resultSet.getObject(index, java.time.LocalDateTime.class));
                break;
            case "timestamptz":
                // A moment is read as the local date and time of this JVM's zone (that of the session).
                java.time.OffsetDateTime moment = resultSet.getObject(index, java.time.OffsetDateTime.class);
                value = moment == null ? null
                        : fromJava(moment.atZoneSameInstant(java.time.ZoneId.systemDefault()).toLocalDateTime());
                break;
            case "bytea":
                value = resultSet.getBytes(index);
                break;
            default:
                value = resultSet.getObject(index);
        }
        return value == null ? null : clazz.cast(convert(value, clazz));
    }

    private static Object convert(Object value, Class<?> clazz) {
        if (clazz.isInstance(value)) {
            return value;
        } else if (clazz == String.class) {
            return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
        } else if (value instanceof Number) {
            Number number = (Number) value;
            if (clazz == Integer.class) {
                return number.intValue();
            } else if (clazz == Long.class) {
                return number.longValue();
            } else if (clazz == Double.class) {
                return number.doubleValue();
            } else if (clazz == BigDecimal.class) {
                // A Double or Float goes through BigDecimal.valueOf, so 0.1 stays 0.1 instead of
                // the long binary expansion that new BigDecimal(double) would give; other numbers
                // go through their text.
                return value instanceof Double || value instanceof Float ? BigDecimal.valueOf(number.doubleValue())
                        : new BigDecimal(number.toString());
            } else if (clazz == Boolean.class) {
                return number.intValue() != 0;
            }
        } else if (clazz == UUID.class && value instanceof byte[] && ((byte[]) value).length == 16) {
            ByteBuffer bytes = ByteBuffer.wrap((byte[]) value);
            return new UUID(bytes.getLong(), bytes.getLong());
        } else if (clazz == UUID.class && value instanceof String) {
            return UUID.fromString((String) value);
        } else if (clazz == byte[].class && value instanceof UUID) {
            UUID uuid = (UUID) value;
            return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
                    .putLong(uuid.getLeastSignificantBits()).array();
        } else if (clazz == LocalDate.class && value instanceof LocalDateTime) {
            return ((LocalDateTime) value).toLocalDate();
        } else if (clazz == LocalTime.class && value instanceof LocalDateTime) {
            return ((LocalDateTime) value).toLocalTime();
        } else if (clazz == LocalDateTime.class && value instanceof LocalDate) {
            return ((LocalDate) value).atStartOfDay();
        }
        throw new IllegalArgumentException(
                String.format("A value of %s can't be read as %s: %s", value.getClass(), clazz, value));
    }

    private static java.time.LocalDate toJava(LocalDate date) {
        return java.time.LocalDate.of(date.getYear(), date.getMonthValue(), date.getDayOfMonth());
    }

    private static java.time.LocalTime toJava(LocalTime time) {
        return java.time.LocalTime.ofNanoOfDay(time.toNanoOfDay());
    }

    private static java.time.LocalDateTime toJava(LocalDateTime dateTime) {
        return java.time.LocalDateTime.of(toJava(dateTime.toLocalDate()), toJava(dateTime.toLocalTime()));
    }

    @Nullable
    private static LocalDate fromJava(@Nullable java.time.LocalDate date) {
        return date == null ? null : LocalDate.of(date.getYear(), date.getMonthValue(), date.getDayOfMonth());
    }

    @Nullable
    private static LocalTime fromJava(@Nullable java.time.LocalTime time) {
        return time == null ? null : LocalTime.ofNanoOfDay(time.toNanoOfDay());
    }

    @Nullable
    private static LocalDateTime fromJava(@Nullable java.time.LocalDateTime dateTime) {
        return dateTime == null ? null
                : LocalDateTime.of(fromJava(dateTime.toLocalDate()), fromJava(dateTime.toLocalTime()));
    }
}
