package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: an expression with a boolean
 * value (a condition).
 */
public abstract class BooleanSourceExpression extends SourceExpression {

    protected BooleanSourceExpression() {
    }
}
