/*
 * Membership node that tests one column against a list of candidate SourceExpressions. Unlike the
 * comparison nodes, it holds a list rather than a single value and does not extend
 * CompareNitriteExpression.
 */
package com._1c.dmf.internal.sourceframework.nitrite.expression;

import com._1c.dmf.source.NitriteExpression;
import com._1c.dmf.source.SourceExpression;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

public final class InNitriteExpression extends NitriteExpression {
    private final String columnName;
    private final ImmutableList<SourceExpression> values;

    /**
     * This constructor is public, unlike the other node constructors, so it can be built without
     * NitriteExpressions.in. Null arguments are rejected, but an empty list is not.
     */
    public InNitriteExpression(String columnName, ImmutableList<SourceExpression> values) {
        Preconditions.checkNotNull(columnName, "columnName must not be null");
        Preconditions.checkNotNull(values, "values must not be null");

        this.columnName = columnName;
        this.values = values;
    }

    public String getColumnName() {
        return columnName;
    }

    public ImmutableList<SourceExpression> getValues() {
        return values;
    }
}
