package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: cast to a local date-time.
 */
public final class CastToDateTimeSourceExpression extends UnarySourceExpression {

    CastToDateTimeSourceExpression(SourceExpression operand) {
        super(operand);
    }
}
