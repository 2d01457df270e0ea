package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: left <= right.
 */
public final class LteSourceExpression extends CompareSourceExpression {

    LteSourceExpression(SourceExpression leftExpression, SourceExpression rightExpression) {
        super(leftExpression, rightExpression);
    }
}
