package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: a string without trailing spaces.
 */
public final class RightTrimSourceExpression extends UnarySourceExpression {

    RightTrimSourceExpression(SourceExpression operand) {
        super(operand);
    }
}
