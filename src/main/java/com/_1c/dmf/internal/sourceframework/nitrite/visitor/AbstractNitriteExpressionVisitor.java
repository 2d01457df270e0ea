/*
 * Translates a tree of NitriteExpression nodes into a result of type E, which a subclass chooses,
 * by checking the runtime class of each node. The and, or and not nodes are handled bottom-up.
 * Their children are visited first, and only the finished E results reach the subclass hook, so
 * hooks never see raw child expressions. Comparison and in nodes are leaves, and their hooks get
 * only the column name and the operand expressions. Any node class that none of the checks match
 * ends in a SourceException naming this visitor's class and the unsupported class.
 */
package com._1c.dmf.internal.sourceframework.nitrite.visitor;

import com._1c.dmf.internal.sourceframework.nitrite.expression.AndNitriteExpression;
import com._1c.dmf.internal.sourceframework.nitrite.expression.CompareNitriteExpression;
import com._1c.dmf.internal.sourceframework.nitrite.expression.EqNitriteExpression;
import com._1c.dmf.internal.sourceframework.nitrite.expression.GtNitriteExpression;
import com._1c.dmf.internal.sourceframework.nitrite.expression.GteNitriteExpression;
import com._1c.dmf.internal.sourceframework.nitrite.expression.InNitriteExpression;
import com._1c.dmf.internal.sourceframework.nitrite.expression.LtNitriteExpression;
import com._1c.dmf.internal.sourceframework.nitrite.expression.LteNitriteExpression;
import com._1c.dmf.internal.sourceframework.nitrite.expression.NotNitriteExpression;
import com._1c.dmf.internal.sourceframework.nitrite.expression.OrNitriteExpression;
import com._1c.dmf.source.NitriteExpression;
import com._1c.dmf.source.SourceException;
import com._1c.dmf.source.SourceExpression;

import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public abstract class AbstractNitriteExpressionVisitor<E> {
    public AbstractNitriteExpressionVisitor() {
    }

    /**
     * Public entry point, and also the recursion target for child nodes. The children of and/or
     * nodes are mapped through this method in list order, so the operand list a hook receives has
     * one result per child, in the same order. A null expression matches no instanceof check and
     * fails with a NullPointerException at the final getClass call.
     */
    public E visit(final NitriteExpression expression) {
        if (expression instanceof CompareNitriteExpression) {
            return visitCompare((CompareNitriteExpression) expression);
        }

        if (expression instanceof AndNitriteExpression) {
            final AndNitriteExpression andNitriteExpression = (AndNitriteExpression) expression;
            // The stream is collected into a list before the hook is called, so all child results
            // exist before the parent result is built.
            return visitAndNitriteExpression(
                    StreamSupport.stream(andNitriteExpression.getExpressions()).map(this::visit).collect(Collectors.toList())
            );
        }

        if (expression instanceof OrNitriteExpression) {
            final OrNitriteExpression orNitriteExpression = (OrNitriteExpression) expression;
            return visitOrNitriteExpression(
                    StreamSupport.stream(orNitriteExpression.getExpressions()).map(this::visit).collect(Collectors.toList())
            );
        }

        if (expression instanceof NotNitriteExpression) {
            final NotNitriteExpression notNitriteExpression = (NotNitriteExpression) expression;
            // The single operand is converted first, and only its E result is passed on for
            // negation.
            return visitNotNitriteExpression(visit(notNitriteExpression.getOperand()));
        }

        if (expression instanceof InNitriteExpression) {
            final InNitriteExpression inNitriteExpression = (InNitriteExpression) expression;
            // The IN values are handed over as raw SourceExpression objects and are not visited;
            // only logical nodes recurse.
            return visitInNitriteExpression(inNitriteExpression.getColumnName(), inNitriteExpression.getValues());
        }

        // getClass() is formatted through its toString, so the message reads "class ... does not
        // support class ...".
        throw new SourceException(String.format("%s does not support %s", getClass(), expression.getClass()));
    }

    /**
     * Maps each of the five comparison subclasses to its own hook, passing the column name and
     * value through unchanged. A CompareNitriteExpression of any other class falls through to the
     * exception below.
     */
    private E visitCompare(final CompareNitriteExpression expression) {
        if (expression instanceof EqNitriteExpression) {
            return visitEqNitriteExpression(expression.getColumnName(), expression.getValue());
        }

        if (expression instanceof GteNitriteExpression) {
            return visitGteNitriteExpression(expression.getColumnName(), expression.getValue());
        }

        if (expression instanceof GtNitriteExpression) {
            return visitGtNitriteExpression(expression.getColumnName(), expression.getValue());
        }

        if (expression instanceof LteNitriteExpression) {
            return visitLteNitriteExpression(expression.getColumnName(), expression.getValue());
        }

        if (expression instanceof LtNitriteExpression) {
            return visitLtNitriteExpression(expression.getColumnName(), expression.getValue());
        }

        throw new SourceException(String.format("%s does not support %s", getClass(), expression.getClass()));
    }

    /**
     * The operands are results already produced by visit for each child, in the original order.
     */
    protected abstract E visitAndNitriteExpression(List<E> operands);

    protected abstract E visitOrNitriteExpression(List<E> operands);

    protected abstract E visitNotNitriteExpression(E operand);

    protected abstract E visitInNitriteExpression(String columnName, List<SourceExpression> values);

    protected abstract E visitEqNitriteExpression(String columnName, SourceExpression value);

    protected abstract E visitGteNitriteExpression(String columnName, SourceExpression value);

    protected abstract E visitGtNitriteExpression(String columnName, SourceExpression value);

    protected abstract E visitLteNitriteExpression(String columnName, SourceExpression value);

    protected abstract E visitLtNitriteExpression(String columnName, SourceExpression value);
}
