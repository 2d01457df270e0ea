/*
 * Derives the class of a CASE expression by requiring every branch with a known class to agree.
 * getType hands the ELSE branch and the stream of WHEN results to the static getCaseType, which
 * seeds a consumer with the ELSE class and feeds it each WHEN result in order. The consumer keeps
 * the first known class and throws on any different one.
 */
package com._1c.dmf.internal.sourceframework.types.expressions;

import com._1c.dmf.internal.sourceframework.types.IExpressionTypeGetter;
import com._1c.dmf.internal.sourceframework.types.ITypeGetterContext;
import com._1c.dmf.source.ResultType.ResultClass;
import com._1c.dmf.source.SourceException;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.expression.CaseSourceExpression;

import java8.util.function.Consumer;
import java8.util.function.Function;
import java8.util.stream.Stream;
import java8.util.stream.StreamSupport;

public final class CaseTypeGetter implements IExpressionTypeGetter<CaseSourceExpression> {

    @Override
    public ResultClass getType(final ITypeGetterContext context, final CaseSourceExpression expression) {
        return getCaseType(context, expression,
                CaseSourceExpression::getElseExpression,
                caseExpression -> StreamSupport.stream(caseExpression.getWhens()).map(CaseSourceExpression.When::getResult));
    }

    @Override
    public Class<CaseSourceExpression> evaluableType() {
        return CaseSourceExpression.class;
    }

    /**
     * Takes accessors rather than a CaseSourceExpression, so any expression shape that can supply
     * an else branch and a stream of result expressions can be typed with the same agreement rule.
     */
    static <T> ResultClass getCaseType(final ITypeGetterContext context,
                                       final T expression,
                                       final Function<T, SourceExpression> elseSupplier,
                                       final Function<T, Stream<SourceExpression>> whenResultsSupplier) {
        // The else branch is typed before any when result, so its class is the reference that
        // later branches are checked against.
        final WhenResultConsumer whenResultConsumer =
                new WhenResultConsumer(context, elseSupplier.apply(expression));
        whenResultsSupplier.apply(expression)
                .forEach(whenResultConsumer);
        return whenResultConsumer.type;
    }

    private static final class WhenResultConsumer implements Consumer<SourceExpression> {

        private final ITypeGetterContext context;
        /**
         * Running result; null until some branch with a known class has been seen.
         */
        private ResultClass type;

        private WhenResultConsumer(final ITypeGetterContext context, final SourceExpression elseExpression) {
            this.context = context;
            // A missing else branch starts the search untyped rather than failing.
            this.type = null == elseExpression ? null : context.getType(elseExpression);
        }

        @Override
        public void accept(final SourceExpression result) {
            final ResultClass whenType = this.context.getType(result);
            // Untyped branches are skipped: with no else, whens LONG, null, LONG give LONG, while
            // LONG then STRING throws on the STRING branch. If no branch is typed the result stays
            // null.
            if (this.type == null) {
                this.type = whenType;
            } else if (whenType != null && this.type != whenType) {
                throw new SourceException("Bad expression " + result + ". " + this.type + " and " + whenType + " conflict");
            }
        }
    }
}
