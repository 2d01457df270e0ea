package com._1c.dmf.source;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: a filter in the form a Nitrite
 * NoSQL store evaluates.
 */
public abstract class NitriteExpression {

    protected NitriteExpression() {
    }
}
