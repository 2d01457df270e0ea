package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: a string padded or cut on the
 * left to a length.
 */
public final class LeftPadSourceExpression extends PadSourceExpression {

    LeftPadSourceExpression(SourceExpression source, int length, char padChar) {
        super(source, length, padChar);
    }
}
