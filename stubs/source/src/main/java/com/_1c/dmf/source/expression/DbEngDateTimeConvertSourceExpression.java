package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: a conversion between decimals and
 * dates or times as the DBENG8 engine stores them.
 */
public final class DbEngDateTimeConvertSourceExpression extends SourceExpression {

    private final SourceExpression operand;
    private final ConversionType conversionType;
    private final int scale;

    DbEngDateTimeConvertSourceExpression(SourceExpression operand, ConversionType conversionType, int scale) {
        this.operand = Preconditions.checkNotNull(operand, "operand must not be null");
        this.conversionType = Preconditions.checkNotNull(conversionType, "conversionType must not be null");
        this.scale = scale;
    }

    public SourceExpression getOperand() {
        return operand;
    }

    public ConversionType getConversionType() {
        return conversionType;
    }

    public int getScale() {
        return scale;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        DbEngDateTimeConvertSourceExpression other = (DbEngDateTimeConvertSourceExpression) obj;
        return operand.equals(other.operand) && conversionType.equals(other.conversionType) && scale == other.scale;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), operand, conversionType, scale);
    }

    /**
     * The direction of the conversion.
     */
    public enum ConversionType {
        DECIMAL_AS_TIME, DATE_TIME_AS_DECIMAL, DECIMAL_AS_DATE_TIME
    }
}
