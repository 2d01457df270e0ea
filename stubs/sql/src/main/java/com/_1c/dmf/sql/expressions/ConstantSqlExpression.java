package com._1c.dmf.sql.expressions;

import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlType;
import com.e1c.annotations.Nullable;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: a constant value with its SQL type;
 * without a type, the type follows the Java class of the value; a null value is SQL NULL.
 */
public final class ConstantSqlExpression extends SqlExpression {

    @Nullable
    private final SqlType type;
    @Nullable
    private final Object value;

    ConstantSqlExpression(@Nullable SqlType type, @Nullable Object value) {
        this.type = type;
        this.value = value;
    }

    @Nullable
    public SqlType getType() {
        return type;
    }

    @Nullable
    public Object getValue() {
        return value;
    }

    @Override
    protected Object[] parts() {
        return new Object[] { type, value };
    }
}
