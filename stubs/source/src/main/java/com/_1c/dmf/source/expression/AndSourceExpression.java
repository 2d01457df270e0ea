package com._1c.dmf.source.expression;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: logical AND.
 */
public final class AndSourceExpression extends BinaryBooleanSourceExpression {

    AndSourceExpression(BooleanSourceExpression leftExpression, BooleanSourceExpression rightExpression) {
        super(leftExpression, rightExpression);
    }
}
