package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: concatenation of two strings or
 * byte arrays.
 */
public final class ConcatSourceExpression extends BinarySourceExpression {

    ConcatSourceExpression(SourceExpression leftExpression, SourceExpression rightExpression) {
        super(leftExpression, rightExpression);
    }
}
