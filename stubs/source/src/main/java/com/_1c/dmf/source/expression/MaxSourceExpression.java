package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: the greater of two values.
 */
public final class MaxSourceExpression extends BinarySourceExpression {

    MaxSourceExpression(SourceExpression leftExpression, SourceExpression rightExpression) {
        super(leftExpression, rightExpression);
    }
}
