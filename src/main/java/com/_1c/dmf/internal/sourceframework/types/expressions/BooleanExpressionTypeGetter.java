/*
 * Gives predicates and logical connectives a BOOLEAN result through one generic getter. A static
 * list, built once at class load, holds one instance per covered expression class: the six
 * comparisons, exists and not-exists, the two null tests, the boolean constant, the cast to bool,
 * like, the two membership forms and not, and, or. Each instance remembers its class for
 * evaluableType, and getType never looks at the context or the operands.
 */
package com._1c.dmf.internal.sourceframework.types.expressions;

import com._1c.dmf.internal.sourceframework.types.IExpressionTypeGetter;
import com._1c.dmf.internal.sourceframework.types.ITypeGetterContext;
import com._1c.dmf.source.ResultType.ResultClass;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.expression.AndSourceExpression;
import com._1c.dmf.source.expression.BooleanConstSourceExpression;
import com._1c.dmf.source.expression.CastToBoolSourceExpression;
import com._1c.dmf.source.expression.EqSourceExpression;
import com._1c.dmf.source.expression.ExistsSourceExpression;
import com._1c.dmf.source.expression.GtSourceExpression;
import com._1c.dmf.source.expression.GteSourceExpression;
import com._1c.dmf.source.expression.InSourceExpression;
import com._1c.dmf.source.expression.InSubSourceSourceExpression;
import com._1c.dmf.source.expression.IsNullSourceExpression;
import com._1c.dmf.source.expression.LikeSourceExpression;
import com._1c.dmf.source.expression.LtSourceExpression;
import com._1c.dmf.source.expression.LteSourceExpression;
import com._1c.dmf.source.expression.NeqSourceExpression;
import com._1c.dmf.source.expression.NotExistsSourceExpression;
import com._1c.dmf.source.expression.NotNullSourceExpression;
import com._1c.dmf.source.expression.NotSourceExpression;
import com._1c.dmf.source.expression.OrSourceExpression;
import com.google.common.collect.ImmutableList;

import java8.util.stream.RefStreams;

public final class BooleanExpressionTypeGetter<T extends SourceExpression> implements IExpressionTypeGetter<T> {
    /**
     * Eighteen entries; the private constructor allows no instances outside this list, so an
     * expression class missing here gets no boolean getter from this type.
     */
    public static final ImmutableList<BooleanExpressionTypeGetter<? extends SourceExpression>> EXPRESSIONS =
            ImmutableList.copyOf(RefStreams.of(
                    GtSourceExpression.class,
                    GteSourceExpression.class,
                    EqSourceExpression.class,
                    NeqSourceExpression.class,
                    LtSourceExpression.class,
                    LteSourceExpression.class,
                    ExistsSourceExpression.class,
                    NotExistsSourceExpression.class,
                    IsNullSourceExpression.class,
                    NotNullSourceExpression.class,
                    BooleanConstSourceExpression.class,
                    CastToBoolSourceExpression.class,
                    LikeSourceExpression.class,
                    InSourceExpression.class,
                    InSubSourceSourceExpression.class,
                    NotSourceExpression.class,
                    AndSourceExpression.class,
                    OrSourceExpression.class).map(BooleanExpressionTypeGetter::new).iterator());

    /**
     * The expression class this instance answers for, as reported by evaluableType.
     */
    private final Class<T> evaluableType;

    private BooleanExpressionTypeGetter(final Class<T> evaluableType) {
        this.evaluableType = evaluableType;
    }

    @Override
    public ResultClass getType(final ITypeGetterContext context, final T expression) {
        // Operands are not typed, so a comparison of a STRING with a LONG still yields BOOLEAN
        // here; such a mismatch is not reported by this getter.
        return ResultClass.BOOLEAN;
    }

    @Override
    public Class<T> evaluableType() {
        return this.evaluableType;
    }
}
