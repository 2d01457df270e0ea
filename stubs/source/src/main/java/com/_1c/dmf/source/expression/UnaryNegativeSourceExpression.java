package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: unary minus.
 */
public final class UnaryNegativeSourceExpression extends UnarySourceExpression {

    UnaryNegativeSourceExpression(SourceExpression operand) {
        super(operand);
    }
}
