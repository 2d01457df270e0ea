/*
 * Flattens nested AND trees depth first, visiting the left side before the right, and sorts each
 * leaf by whether the subclass transform succeeds. Both result lists accumulate across process
 * calls on the same instance.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.source.expression.AndSourceExpression;
import com._1c.dmf.source.expression.BooleanSourceExpression;
import com.e1c.annotations.Nullable;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Разбивает выражение вида A && B && C на отдельные части и обрабатывает каждую в tryTransform.
 * Преобразованные части попадают в transformedExpressions, остальные - в leftExpressions.
 */
public abstract class AndExpressionSplitterBase<T> {

    private final List<T> transformedExpressions = Lists.newArrayList();
    private final List<BooleanSourceExpression> leftExpressions = Lists.newArrayList();

    protected AndExpressionSplitterBase() {
    }

    public void process(BooleanSourceExpression expression) {
        if (expression instanceof AndSourceExpression) {
            processAnd(((AndSourceExpression) expression));
        } else {
            processTerminal(expression);
        }
    }

    /**
     * Returns the live internal list, so later process calls keep changing what the caller holds.
     */
    public List<T> getTransformedExpressions() {
        return transformedExpressions;
    }

    public List<BooleanSourceExpression> getLeftExpressions() {
        return leftExpressions;
    }

    /**
     * Returning null keeps the expression, unchanged, in the left list.
     */
    @Nullable
    protected abstract T tryTransform(BooleanSourceExpression expression);

    /**
     * For (A && B) && C the leaves reach processTerminal in the order A, B, C.
     */
    private void processAnd(AndSourceExpression expression) {
        process(expression.getLeftExpression());
        process(expression.getRightExpression());
    }

    private void processTerminal(BooleanSourceExpression expression) {
        T transformed = tryTransform(expression);
        if (transformed != null) {
            transformedExpressions.add(transformed);
        } else {
            leftExpressions.add(expression);
        }
    }
}
