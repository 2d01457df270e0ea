/*
 * Checks a boolean condition per row and turns a failed check into a SourceAssertionException. The
 * message expression is evaluated only when the check fails.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.internal.sourceframework.expression.ISourceExpressionFunction;
import com._1c.dmf.source.IRow;
import com._1c.dmf.sourceframework.BooleanSourceExpressionFunction;
import com._1c.dmf.sourceframework.SourceAssertionException;
import com._1c.dmf.sql.AssertHelper;

/**
 * Бросает {@link SourceAssertionException} с вычисленным сообщением, если условие не выполнено.
 */
public class AssertSourceExpressionFunction extends BooleanSourceExpressionFunction {

    private final BooleanSourceExpressionFunction expression;
    private final ISourceExpressionFunction message;

    public AssertSourceExpressionFunction(BooleanSourceExpressionFunction expression, ISourceExpressionFunction message) {
        this.expression = expression;
        this.message = message;
    }

    /**
     * Never returns false: it either returns true or throws. The message value is cast to String,
     * and the parsed text decides the exception's JSON flag.
     */
    @Override
    public Boolean apply(IRow row) {
        if (!expression.test(row)) {
            String msg = AssertHelper.parseAssertMessage((String) message.apply(row));
            throw new SourceAssertionException(msg, AssertHelper.isJsonMsg(msg));
        }

        return true;
    }
}
