package com._1c.dmf.source;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: an expression over the columns
 * of sources. Concrete expressions are immutable values built by
 * {@link com._1c.dmf.source.expression.SourceExpressions}.
 */
public abstract class SourceExpression {

    protected SourceExpression() {
    }
}
