/*
 * Types a searched CASE expression by handing the shared case logic in CaseTypeGetter two
 * accessors: one for the ELSE branch, and one streaming the result expression of each WHEN branch.
 */
package com._1c.dmf.internal.sourceframework.types.expressions;

import com._1c.dmf.internal.sourceframework.types.IExpressionTypeGetter;
import com._1c.dmf.internal.sourceframework.types.ITypeGetterContext;
import com._1c.dmf.source.ResultType.ResultClass;
import com._1c.dmf.source.expression.SearchedCaseSourceExpression;

import java8.util.stream.StreamSupport;

final public class SearchedCaseTypeGetter implements IExpressionTypeGetter<SearchedCaseSourceExpression> {
    @Override
    public ResultClass getType(ITypeGetterContext context, SearchedCaseSourceExpression expression) {
        // Each lambda casts its argument back to SearchedCaseSourceExpression, and each when to
        // SearchWhen, before reading it. The WHEN conditions themselves are not passed on.
        return CaseTypeGetter.getCaseType(context, expression,
                caseExpression -> ((SearchedCaseSourceExpression) caseExpression).getElseExpression(),
                caseExpression -> StreamSupport.stream(((SearchedCaseSourceExpression) caseExpression).getWhens())
                        .map(when -> ((SearchedCaseSourceExpression.SearchWhen) when).getResult()));
    }

    @Override
    public Class<SearchedCaseSourceExpression> evaluableType() {
        return SearchedCaseSourceExpression.class;
    }
}
