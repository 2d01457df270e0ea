package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: the length of a string.
 */
public final class LengthSourceExpression extends UnarySourceExpression {

    LengthSourceExpression(SourceExpression operand) {
        super(operand);
    }
}
