package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.SourceIdentifier;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: a column of the source with the
 * given alias.
 */
public final class ColumnSourceExpression extends SourceExpression {

    private final SourceIdentifier sourceAlias;
    private final SourceIdentifier columnName;

    ColumnSourceExpression(SourceIdentifier sourceAlias, SourceIdentifier columnName) {
        this.sourceAlias = Preconditions.checkNotNull(sourceAlias, "sourceAlias must not be null");
        this.columnName = Preconditions.checkNotNull(columnName, "columnName must not be null");
    }

    public SourceIdentifier getSourceAlias() {
        return sourceAlias;
    }

    public SourceIdentifier getColumnName() {
        return columnName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        ColumnSourceExpression other = (ColumnSourceExpression) obj;
        return sourceAlias.equals(other.sourceAlias) && columnName.equals(other.columnName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), sourceAlias, columnName);
    }

    @Override
    public String toString() {
        return sourceAlias + "." + columnName;
    }
}
