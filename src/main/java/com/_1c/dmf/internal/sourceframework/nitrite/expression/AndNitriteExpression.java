/*
 * Conjunction node of the filter tree; its operand list is stored and checked by
 * BooleanNitriteOperator, and NitriteExpressions.and creates it.
 */
package com._1c.dmf.internal.sourceframework.nitrite.expression;

import com._1c.dmf.source.NitriteExpression;
import com.google.common.collect.ImmutableList;

public final class AndNitriteExpression extends BooleanNitriteOperator {
    AndNitriteExpression(ImmutableList<NitriteExpression> expressions) {
        super(expressions);
    }
}
