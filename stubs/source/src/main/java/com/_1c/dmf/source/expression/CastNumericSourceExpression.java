package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.sql.SqlType;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: cast of an operand to a decimal
 * of a given precision and scale.
 */
public final class CastNumericSourceExpression extends SourceExpression {

    private final SourceExpression operand;
    private final int precision;
    private final int scale;
    private final SqlType sqlType;

    CastNumericSourceExpression(SourceExpression operand, int precision, int scale, @Nullable SqlType sqlType) {
        this.operand = Preconditions.checkNotNull(operand, "operand must not be null");
        this.precision = precision;
        this.scale = scale;
        this.sqlType = sqlType;
    }

    public SourceExpression getOperand() {
        return operand;
    }

    public int getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }

    @Nullable
    public SqlType getSqlType() {
        return sqlType;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        CastNumericSourceExpression other = (CastNumericSourceExpression) obj;
        return operand.equals(other.operand)
                && precision == other.precision
                && scale == other.scale
                && Objects.equals(sqlType, other.sqlType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), operand, precision, scale, sqlType);
    }
}
