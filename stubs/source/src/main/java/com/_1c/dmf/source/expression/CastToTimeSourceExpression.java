package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: cast to a local time.
 */
public final class CastToTimeSourceExpression extends UnarySourceExpression {

    CastToTimeSourceExpression(SourceExpression operand) {
        super(operand);
    }
}
