/*
 * Equality comparison node; it adds nothing to CompareNitriteExpression beyond its type.
 */
package com._1c.dmf.internal.sourceframework.nitrite.expression;

import com._1c.dmf.source.SourceExpression;

public final class EqNitriteExpression extends CompareNitriteExpression {
    EqNitriteExpression(String columnName, SourceExpression value) {
        super(columnName, value);
    }
}
