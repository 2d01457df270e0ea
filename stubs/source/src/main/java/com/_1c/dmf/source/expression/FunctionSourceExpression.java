package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;

import java8.util.function.Function;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: a Java function applied to the
 * values of its arguments.
 */
public final class FunctionSourceExpression extends SourceExpression {

    private final ImmutableList<SourceExpression> args;
    private final Function<Object[], Object> function;
    private final Class<?> resultClass;

    FunctionSourceExpression(List<? extends SourceExpression> args,
            Function<Object[], Object> function,
            Class<?> resultClass) {
        this.args = ImmutableList.copyOf(Preconditions.checkNotNull(args, "args must not be null"));
        this.function = Preconditions.checkNotNull(function, "function must not be null");
        this.resultClass = Preconditions.checkNotNull(resultClass, "resultClass must not be null");
    }

    public ImmutableList<SourceExpression> getArgs() {
        return args;
    }

    public Function<Object[], Object> getFunction() {
        return function;
    }

    public Class<?> getResultClass() {
        return resultClass;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        FunctionSourceExpression other = (FunctionSourceExpression) obj;
        return args.equals(other.args) && function.equals(other.function) && resultClass.equals(other.resultClass);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), args, function, resultClass);
    }
}
