package com._1c.dmf.internal.sourceframework.optimizers;

import com._1c.dmf.source.expression.BooleanSourceExpression;
import com._1c.dmf.source.expression.SourceExpressions;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.expressions.SqlExpressions;

import java.util.List;

import java8.util.function.BiFunction;

/**
 * Вспомогательный класс для группировки выражений (SQL-выражений/логических выражений источника)
 * в дерево бинарных AND-выражений.
 */
public final class ApplyAndHelper {
    /**
     * Static helpers only.
     */
    private ApplyAndHelper() {

    }

    /**
     * Формирует из списка выражений бинарное AND-выражение.
     * <p>
     * Например: для 5 подвыражений a,b,c,d,e результат будет такой:
     * (a and b) and (c and (d and e))
     *
     * @param expressions список выражений
     * @return группировка
     */
    public static BooleanSourceExpression applyAnd(List<BooleanSourceExpression> expressions) {
        // The list must contain at least one expression. A single expression is returned as is.
        return applyAnd(
                (l, r) -> SourceExpressions.and(l, r),
                expressions,
                0,
                expressions.size()
        );
    }

    /**
     * Формирует из списка SQL-выражений бинарное AND-выражение.
     *
     * @param expressions список выражений
     * @return группировка
     */
    public static SqlExpression applyAndSql(List<SqlExpression> expressions) {
        return applyAnd(
                (l, r) -> SqlExpressions.and(l, r),
                expressions,
                0,
                expressions.size()
        );
    }

    /**
     * Splits the half-open range [from, to) at its midpoint and combines the two halves, so the
     * nesting depth stays logarithmic. For 5 items: m = 2, giving [0,2) and [2,5), and [2,5)
     * splits at 3.
     */
    private static <T> T applyAnd(BiFunction<T, T, T> and,
                                  List<T> expressions,
                                  int from,
                                  int to) {
        if (to == (from + 1)) {
            return expressions.get(from);
        } else {
            int m = (to + from) / 2;
            return and.apply(
                    applyAnd(and, expressions, from, m), applyAnd(and, expressions, m, to)
            );
        }
    }
}
