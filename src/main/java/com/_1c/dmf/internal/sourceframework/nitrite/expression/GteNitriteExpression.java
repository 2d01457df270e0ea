/*
 * Greater-or-equal comparison node; it adds nothing to CompareNitriteExpression beyond its type.
 */
package com._1c.dmf.internal.sourceframework.nitrite.expression;

import com._1c.dmf.source.SourceExpression;

public final class GteNitriteExpression extends CompareNitriteExpression {
    GteNitriteExpression(String columnName, SourceExpression value) {
        super(columnName, value);
    }
}
