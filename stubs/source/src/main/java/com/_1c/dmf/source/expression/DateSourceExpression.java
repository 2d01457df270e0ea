package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: the date part (start of day) of a
 * date-time.
 */
public final class DateSourceExpression extends UnarySourceExpression {

    DateSourceExpression(SourceExpression operand) {
        super(operand);
    }
}
