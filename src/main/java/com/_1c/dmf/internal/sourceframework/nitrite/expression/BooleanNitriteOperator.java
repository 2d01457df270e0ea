/*
 * Shared base for the conjunction and disjunction nodes, holding their operand list. The node
 * stores the list exactly as given and never changes it.
 */
package com._1c.dmf.internal.sourceframework.nitrite.expression;

import com._1c.dmf.source.NitriteExpression;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

public abstract class BooleanNitriteOperator extends NitriteExpression {
    private final ImmutableList<NitriteExpression> expressions;

    protected BooleanNitriteOperator(ImmutableList<NitriteExpression> expressions) {
        // Only the list itself must be non-null; an empty list is accepted here.
        Preconditions.checkNotNull(expressions, "expressions must not be null");

        this.expressions = expressions;
    }

    public ImmutableList<NitriteExpression> getExpressions() {
        return expressions;
    }
}
