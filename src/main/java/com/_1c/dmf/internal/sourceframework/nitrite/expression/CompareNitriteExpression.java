/*
 * Base for the single-column comparison nodes. Each node keeps a column name and the
 * SourceExpression to compare against, and the subclasses add only their type.
 */
package com._1c.dmf.internal.sourceframework.nitrite.expression;

import com._1c.dmf.source.NitriteExpression;
import com._1c.dmf.source.SourceExpression;
import com.google.common.base.Preconditions;

public abstract class CompareNitriteExpression extends NitriteExpression {
    private final String columnName;
    private final SourceExpression value;

    /**
     * Both arguments are rejected if null. The value stays an unevaluated SourceExpression;
     * BuildNitriteExpressionFunctionVisitor later turns it into a per-row function.
     */
    protected CompareNitriteExpression(String columnName, SourceExpression value) {
        Preconditions.checkNotNull(columnName, "columnName must not be null");
        Preconditions.checkNotNull(value, "value must not be null");

        this.columnName = columnName;
        this.value = value;
    }

    public String getColumnName() {
        return columnName;
    }

    public SourceExpression getValue() {
        return value;
    }

}
