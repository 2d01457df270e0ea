/*
 * Immutable value pairing a column with an optional result class, with equality over both parts.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.source.ResultType.ResultClass;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com.e1c.annotations.Nullable;

import java.util.Objects;

/**
 * То же что и {@code ImmutablePair<ColumnSourceExpression, ResultClass>}, но
 * с "способностью" принимать {@code null} на вход конструктора второго аргумента.
 */
public final class ColumnWithType {

    private final ColumnSourceExpression column;

    @Nullable
    private final ResultClass type;

    public ColumnWithType(ColumnSourceExpression column, @Nullable ResultClass type) {
        this.column = column;
        this.type = type;
    }

    public ColumnSourceExpression getColumn() {
        return column;
    }

    @Nullable
    public ResultClass getType() {
        return type;
    }

    /**
     * The type is compared by reference, so two null types count as equal. The column must not be
     * null, or equals throws.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ColumnWithType that = (ColumnWithType) o;
        return column.equals(that.column) &&
                type == that.type;
    }

    /**
     * Objects.hash accepts a null type, which keeps hashCode consistent with equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(column, type);
    }
}
