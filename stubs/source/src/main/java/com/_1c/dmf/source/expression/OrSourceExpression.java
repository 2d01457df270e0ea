package com._1c.dmf.source.expression;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: logical OR.
 */
public final class OrSourceExpression extends BinaryBooleanSourceExpression {

    OrSourceExpression(BooleanSourceExpression leftExpression, BooleanSourceExpression rightExpression) {
        super(leftExpression, rightExpression);
    }
}
