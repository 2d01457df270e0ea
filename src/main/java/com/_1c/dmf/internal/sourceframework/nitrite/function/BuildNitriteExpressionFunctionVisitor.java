/*
 * Converts a NitriteExpression tree into a tree of NitriteExpressionFunction objects. Logical
 * nodes receive child functions that were already built and only wrap them. Leaf values are
 * compiled once through the evaluation context into ISourceExpressionFunction objects, which are
 * then applied to each external row at evaluate time.
 */
package com._1c.dmf.internal.sourceframework.nitrite.function;

import com._1c.dmf.internal.sourceframework.ISourceEvaluationContext;
import com._1c.dmf.internal.sourceframework.nitrite.visitor.AbstractNitriteExpressionVisitor;
import com._1c.dmf.source.SourceExpression;
import com.google.common.base.Preconditions;

import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public class BuildNitriteExpressionFunctionVisitor extends AbstractNitriteExpressionVisitor<NitriteExpressionFunction> {
    /**
     * The context compiles every SourceExpression leaf value, and one visitor uses the same
     * context for the whole tree.
     */
    private final ISourceEvaluationContext context;

    public BuildNitriteExpressionFunctionVisitor(ISourceEvaluationContext context) {
        Preconditions.checkNotNull(context, "context must not be null");

        this.context = context;
    }

    @Override
    protected NitriteExpressionFunction visitAndNitriteExpression(List<NitriteExpressionFunction> visitedExpressions) {
        return new AndNitriteExpressionFunction(visitedExpressions);
    }

    @Override
    protected NitriteExpressionFunction visitOrNitriteExpression(List<NitriteExpressionFunction> visitedExpressions) {
        return new OrNitriteExpressionFunction(visitedExpressions);
    }

    @Override
    protected NitriteExpressionFunction visitNotNitriteExpression(NitriteExpressionFunction visitedOperand) {
        return new NotNitriteExpressionFunction(visitedOperand);
    }

    @Override
    protected NitriteExpressionFunction visitInNitriteExpression(String columnName, List<SourceExpression> values) {
        return new InNitriteExpressionFunction(columnName, StreamSupport.stream(values)
                .map(context::evaluate)
                .collect(Collectors.toList()));
    }

    @Override
    protected NitriteExpressionFunction visitEqNitriteExpression(String columnName, SourceExpression value) {
        return new EqNitriteExpressionFunction(columnName, context.evaluate(value));
    }

    @Override
    protected NitriteExpressionFunction visitGteNitriteExpression(String columnName, SourceExpression value) {
        return new GteNitriteExpressionFunction(columnName, context.evaluate(value));
    }

    @Override
    protected NitriteExpressionFunction visitGtNitriteExpression(String columnName, SourceExpression value) {
        return new GtNitriteExpressionFunction(columnName, context.evaluate(value));
    }

    @Override
    protected NitriteExpressionFunction visitLteNitriteExpression(String columnName, SourceExpression value) {
        return new LteNitriteExpressionFunction(columnName, context.evaluate(value));
    }

    @Override
    protected NitriteExpressionFunction visitLtNitriteExpression(String columnName, SourceExpression value) {
        return new LtNitriteExpressionFunction(columnName, context.evaluate(value));
    }
}
