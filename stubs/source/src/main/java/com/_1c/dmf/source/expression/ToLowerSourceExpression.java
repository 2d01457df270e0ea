package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: a string in lower case.
 */
public final class ToLowerSourceExpression extends UnarySourceExpression {

    ToLowerSourceExpression(SourceExpression operand) {
        super(operand);
    }
}
