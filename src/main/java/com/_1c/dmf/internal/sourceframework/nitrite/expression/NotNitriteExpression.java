/*
 * Negation node wrapping exactly one operand expression, which is checked for null when the node
 * is built.
 */
package com._1c.dmf.internal.sourceframework.nitrite.expression;

import com._1c.dmf.source.NitriteExpression;
import com.google.common.base.Preconditions;

public final class NotNitriteExpression extends NitriteExpression {
    private final NitriteExpression operand;

    NotNitriteExpression(NitriteExpression operand) {
        Preconditions.checkNotNull(operand, "operand must not be null");
        this.operand = operand;
    }

    public NitriteExpression getOperand() {
        return operand;
    }

}
