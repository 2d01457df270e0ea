package com._1c.dmf.source;

import com.google.common.base.Preconditions;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: a property of NoSQL documents
 * read as a column of the given class.
 */
public final class ColumnNameAndClass {

    private final String columnName;
    private final Class<?> columnClass;

    public ColumnNameAndClass(String columnName, Class<?> columnClass) {
        this.columnName = Preconditions.checkNotNull(columnName, "columnName must not be null");
        this.columnClass = Preconditions.checkNotNull(columnClass, "columnClass must not be null");
    }

    public String getColumnName() {
        return columnName;
    }

    public Class<?> getColumnClass() {
        return columnClass;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ColumnNameAndClass)) {
            return false;
        }
        ColumnNameAndClass other = (ColumnNameAndClass) obj;
        return columnName.equals(other.columnName) && columnClass.equals(other.columnClass);
    }

    @Override
    public int hashCode() {
        return 31 * columnName.hashCode() + columnClass.hashCode();
    }

    @Override
    public String toString() {
        return columnName + ":" + columnClass.getSimpleName();
    }
}
