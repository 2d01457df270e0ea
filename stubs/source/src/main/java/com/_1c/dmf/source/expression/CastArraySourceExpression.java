package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.sql.SqlType;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: cast of an operand to a string or
 * binary of a given length.
 */
public final class CastArraySourceExpression extends SourceExpression {

    private final SourceExpression operand;
    private final int length;
    private final boolean varying;
    private final SqlType sqlType;

    CastArraySourceExpression(SourceExpression operand, int length, boolean varying, @Nullable SqlType sqlType) {
        this.operand = Preconditions.checkNotNull(operand, "operand must not be null");
        this.length = length;
        this.varying = varying;
        this.sqlType = sqlType;
    }

    public SourceExpression getOperand() {
        return operand;
    }

    public int getLength() {
        return length;
    }

    public boolean isVarying() {
        return varying;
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
        CastArraySourceExpression other = (CastArraySourceExpression) obj;
        return operand.equals(other.operand)
                && length == other.length
                && varying == other.varying
                && Objects.equals(sqlType, other.sqlType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), operand, length, varying, sqlType);
    }
}
