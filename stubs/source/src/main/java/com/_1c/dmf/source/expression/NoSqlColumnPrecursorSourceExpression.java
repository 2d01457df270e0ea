package com._1c.dmf.source.expression;

import com._1c.dmf.source.ColumnNameAndClass;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.SourceIdentifier;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: a column of a NoSQL source
 * precursor, named with its class.
 */
public final class NoSqlColumnPrecursorSourceExpression extends SourceExpression {

    private final SourceIdentifier sourcePrecursorAlias;
    private final ColumnNameAndClass columnNameAndClass;

    NoSqlColumnPrecursorSourceExpression(SourceIdentifier sourcePrecursorAlias,
            ColumnNameAndClass columnNameAndClass) {
        this.sourcePrecursorAlias = Preconditions.checkNotNull(sourcePrecursorAlias,
                "sourcePrecursorAlias must not be null");
        this.columnNameAndClass = Preconditions.checkNotNull(columnNameAndClass,
                "columnNameAndClass must not be null");
    }

    public SourceIdentifier getSourcePrecursorAlias() {
        return sourcePrecursorAlias;
    }

    public ColumnNameAndClass getColumnNameAndClass() {
        return columnNameAndClass;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        NoSqlColumnPrecursorSourceExpression other = (NoSqlColumnPrecursorSourceExpression) obj;
        return sourcePrecursorAlias.equals(other.sourcePrecursorAlias)
                && columnNameAndClass.equals(other.columnNameAndClass);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), sourcePrecursorAlias, columnNameAndClass);
    }
}
