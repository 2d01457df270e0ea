/*
 * Static factory for the filter expression nodes, whose constructors are package-private except
 * for the membership node. List arguments are turned into ImmutableList copies, so a built tree
 * cannot be changed through the caller's list.
 */
package com._1c.dmf.internal.sourceframework.nitrite.expression;

import com._1c.dmf.source.NitriteExpression;
import com._1c.dmf.source.SourceExpression;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class NitriteExpressions {

    /**
     * The private constructor stops instantiation, since the class has only static members.
     */
    private NitriteExpressions() {
    }

    /**
     * ImmutableList.copyOf throws on a null list or a null element, so nulls fail here before the
     * node's own check runs. For example, a two-element operand list becomes a fixed two-operand
     * node.
     */
    public static AndNitriteExpression and(List<NitriteExpression> expressions) {
        return new AndNitriteExpression(ImmutableList.copyOf(expressions));
    }

    public static EqNitriteExpression eq(String columnName, SourceExpression value) {
        return new EqNitriteExpression(columnName, value);
    }

    public static GteNitriteExpression gte(String columnName, SourceExpression value) {
        return new GteNitriteExpression(columnName, value);
    }

    public static GtNitriteExpression gt(String columnName, SourceExpression value) {
        return new GtNitriteExpression(columnName, value);
    }

    /**
     * The list is copied in the same way as in and/or, and an empty list stays allowed.
     */
    public static InNitriteExpression in(String columnName, List<SourceExpression> values) {
        return new InNitriteExpression(columnName, ImmutableList.copyOf(values));
    }

    public static LteNitriteExpression lte(String columnName, SourceExpression value) {
        return new LteNitriteExpression(columnName, value);
    }

    public static LtNitriteExpression lt(String columnName, SourceExpression value) {
        return new LtNitriteExpression(columnName, value);
    }

    public static NotNitriteExpression not(NitriteExpression operand) {
        return new NotNitriteExpression(operand);
    }

    public static OrNitriteExpression or(List<NitriteExpression> expressions) {
        return new OrNitriteExpression(ImmutableList.copyOf(expressions));
    }

}
