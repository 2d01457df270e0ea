/*
 * Base for constant creators that map result classes to SQL constant types and supply the SQL
 * expressions for true and false. The field initializer copies the subclass's specific types into
 * a mutable map. The constructor then puts the common BYTES, STRING, INTEGER and UUID entries,
 * which replace any subclass entry for those classes. UUID constants are stored as binary data,
 * with converters between UUID and byte array.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.source.ResultType.ResultClass;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.types.CommonTypes;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.utils.common.Converter;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;

import java8.util.function.Function;

abstract class AbstractSqlConstantCreator implements ISqlConstantCreator {

    private final Map<ResultClass, SqlConstantType> constantTypes =
            Maps.newHashMap(getSpecificConstantTypes());

    private final SqlExpression trueExpression;
    private final SqlExpression falseExpression;

    /**
     * getSpecificConstantTypes, getTrue and getFalse all run here, before any subclass field is
     * assigned, so overrides must not rely on subclass instance state.
     */
    protected AbstractSqlConstantCreator() {
        this.constantTypes.put(ResultClass.BYTES, new SqlConstantType(CommonTypes.binaryData()));
        this.constantTypes.put(ResultClass.STRING, new SqlConstantType(CommonTypes.string()));
        this.constantTypes.put(ResultClass.INTEGER, new SqlConstantType(CommonTypes.integer()));
        this.constantTypes.put(ResultClass.UUID, new SqlConstantType(CommonTypes.binaryData(),
                new UuidToSqlValueConverter(), new UuidFromSqlValueConverter()));
        this.trueExpression = getTrue();
        this.falseExpression = getFalse();
    }

    /**
     * Returns null for a result class that has no entry in the map.
     */
    @Override
    public final SqlConstantType getType(ResultClass resultClass) {
        return constantTypes.get(resultClass);
    }

    @Nullable
    @Override
    public SqlConstantType getNumericType(int precision, int scale) {
        // Set sql type by default
        return null;
    }

    /**
     * Returns the same expression object on every call, built once in the constructor.
     */
    @Override
    public final SqlExpression true_() {
        return trueExpression;
    }

    @Override
    public final SqlExpression false_() {
        return falseExpression;
    }

    protected abstract ImmutableMap<ResultClass, SqlConstantType> getSpecificConstantTypes();

    protected abstract SqlExpression getTrue();

    protected abstract SqlExpression getFalse();

    /**
     * Casts its input to UUID, so any other type throws ClassCastException. The reverse converter
     * expects a byte array.
     */
    private static class UuidToSqlValueConverter implements Function<Object, Object>, Serializable {

        @Override
        public Object apply(Object value) {
            UUID uuid = (UUID) value;
            return Converter.uuidToBytes(uuid);
        }
    }

    private static class UuidFromSqlValueConverter implements Function<Object, Object>, Serializable {
        @Override
        public Object apply(Object value) {
            return Converter.bytesToUUID((byte[]) value);
        }
    }
}
