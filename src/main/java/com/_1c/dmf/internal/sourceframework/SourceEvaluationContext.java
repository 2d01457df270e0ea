/*
 * Evaluates sources and expressions for one type context. A source goes to the evaluator
 * registered for its exact class, and expressions and aggregates go to a function builder created
 * for this context. Evaluators call back into evaluate, and a stack of frames records which
 * sources are being evaluated and what row order each one reports. Preserving an order passes it
 * to the parent frame and blocks further nested evaluation from that frame. Only the private
 * evaluate pushes and pops frames, so the stack follows the call nesting.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.internal.sourceframework.expression.ISourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.types.TypeGetter;
import com._1c.dmf.nosql.INoSqlStore;
import com._1c.dmf.source.CustomSourceId;
import com._1c.dmf.source.NoSqlStoreId;
import com._1c.dmf.source.OrderedSource;
import com._1c.dmf.source.ResultType;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceAggregateFunction;
import com._1c.dmf.source.SourceException;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.SqlSourceId;
import com._1c.dmf.source.expression.BooleanSourceExpression;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com._1c.dmf.sourceframework.BooleanSourceExpressionFunction;
import com._1c.dmf.sourceframework.ICustomSourceConnection;
import com._1c.dmf.sourceframework.SourceAggregator;
import com._1c.dmf.sourceframework.settings.ISourceSettings;
import com._1c.dmf.sqlframework.ISqlExecutor;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;

import java8.util.function.Function;

/**
 * Контекст вычисления источников.
 */
public class SourceEvaluationContext extends SourceBaseContext implements ISourceEvaluationContext
{
    private final SourceExpressionFunctionBuilder functionBuilder;
    private final TypeGetter typeGetter;
    /**
     * The innermost source is last; the order methods work on the last and second-to-last entries.
     */
    private final List<SourceAndOrder> sourcesStack;

    /**
     * Создает контекст вычисления источников.
     *
     * @param sourceEvaluators  вычислители источников
     * @param sqlExecutors      исполнители SQL запросов
     * @param noSqlStores       хранилища таблиц
     * @param customSources     пользовательские хранилища данных
     * @param settings          настройки выполнения запросов
     * @param functionBuilderSupplier фабрика, создающая построителя функций для вычисления выражений источника
     * @param temporaryTableStorage хранилище временных таблиц, в котором будут создаваться или находиться
     *                              временные таблицы по их идентификаторам.
     *                              <code>null</code>, если оно не требуется.
     * @param typeGetter        функция получения типа
     * @see SourceBaseContext#SourceBaseContext
     */
    protected SourceEvaluationContext(ImmutableMap<Class<?>, ISourceEvaluator<?>> sourceEvaluators,
                                      ImmutableMap<SqlSourceId, ISqlExecutor> sqlExecutors,
                                      ImmutableMap<NoSqlStoreId, INoSqlStore> noSqlStores,
                                      ImmutableMap<CustomSourceId, ICustomSourceConnection> customSources,
                                      ISourceSettings settings,
                                      Function<ISourceEvaluationContext, SourceExpressionFunctionBuilder> functionBuilderSupplier,
                                      @Nullable TemporaryTableStorage temporaryTableStorage,
                                      TypeGetter typeGetter)
    {
        super(sourceEvaluators, sqlExecutors, noSqlStores, customSources, settings, functionBuilderSupplier, temporaryTableStorage);
        Preconditions.checkNotNull(functionBuilderSupplier, "functionBuilderSupplier must not be null");
        Preconditions.checkNotNull(typeGetter, "typeGetter must not be null");

        // The builder is created before typeGetter and sourcesStack are assigned, so the supplier
        // receives this context with those fields still null. It must not call getType, getColumns
        // or the stack methods during apply.
        this.functionBuilder = functionBuilderSupplier.apply(this);
        this.typeGetter = typeGetter;
        this.sourcesStack = Lists.newArrayList();
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public ISourceEngine evaluate(Source source)
    {
        Preconditions.checkNotNull(source, "source must not be null");
        // The lookup uses the exact runtime class, so a subclass of a registered source type finds
        // no evaluator and is rejected below.
        return evaluate((ISourceEvaluator) sourceEvaluators.get(source.getClass()), source);
    }

    @Override
    public ISourceExpressionFunction evaluate(SourceExpression expression)
    {
        return functionBuilder.build(expression);
    }

    @Override
    public BooleanSourceExpressionFunction evaluate(BooleanSourceExpression expression)
    {
        return functionBuilder.build(expression);
    }

    @Override
    public SourceAggregator evaluate(SourceAggregateFunction aggregateFunction)
    {
        return functionBuilder.build(aggregateFunction);
    }

    @Override
    public List<Source> getCurrentSourcesStack()
    {
        // A live view in outermost-first order that changes as frames are pushed and popped.
        return Lists.transform(sourcesStack, SourceAndOrder::getSource);
    }

    @Override
    public void setCurrentOrder(ImmutableList<OrderedSource.OrderBy> order)
    {
        // Needs a non-empty stack, that is, a call from inside an evaluator; with no frame,
        // get(-1) throws IndexOutOfBoundsException. Setting the order also preserves it.
        sourcesStack.get(sourcesStack.size() - 1).setOrder(order);
        preserveCurrentOrder();
    }

    @Override
    public ImmutableList<OrderedSource.OrderBy> getCurrentOrder()
    {
        return sourcesStack.get(sourcesStack.size() - 1).getOrder();
    }

    @Override
    public void preserveCurrentOrder()
    {
        // The outermost frame has no parent to inform, so only its flag is set.
        if (sourcesStack.size() > 1)
        {
            sourcesStack.get(sourcesStack.size() - 2)
                        .updateOrder(getCurrentOrder());
        }
        // Once this frame is marked, any evaluate call made while it is on top throws
        // IllegalStateException, so children have to be evaluated before the order is preserved.
        sourcesStack.get(sourcesStack.size() - 1)
                    .preserveOrder();
    }

    @Override
    public ResultType.ResultClass getType(SourceExpression expression)
    {
        return typeGetter.getType(expression);
    }

    @Override
    public List<ColumnSourceExpression> getColumns(Source source)
    {
        return typeGetter.getColumns(source);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private <T extends Source> ISourceEngine evaluate(@Nullable ISourceEvaluator<T> evaluator,
                                                      Source expression)
    {
        if (evaluator == null)
        {
            throw new SourceException("evaluator not found");
        }
        if (!sourcesStack.isEmpty()
            && sourcesStack.get(sourcesStack.size() - 1)
                           .isOrderPreserved())
        {
            throw new IllegalStateException(
                    "Order must not be preserved for "
                    + sourcesStack.get(sourcesStack.size() - 1)
                                  .getSource());
        }
        // The new frame is on top while the evaluator runs, so order calls from it and from its
        // nested evaluations reach the right frames.
        this.sourcesStack.add(new SourceAndOrder(expression));
        try
        {
            return evaluator.evaluate(evaluator.evaluableType()
                                               .cast(expression), this);
        }
        finally
        {
            // Popping in finally keeps the stack balanced when the evaluator throws, so the
            // context stays usable after a failed evaluation.
            this.sourcesStack.remove(this.sourcesStack.size() - 1);
        }
    }

    /**
     * Frame for one source under evaluation. It holds the order the source reports, whether a
     * single order can still be taken from its children, and whether it has fixed its own order.
     */
    private static final class SourceAndOrder
    {
        private final Source source;

        private ImmutableList<OrderedSource.OrderBy> order;
        private boolean canHaveOrder;
        private boolean orderPreserved;

        private SourceAndOrder(Source source)
        {
            this.source = source;
            this.order = ImmutableList.of();
            this.canHaveOrder = true;
            this.orderPreserved = false;
        }

        public Source getSource()
        {
            return source;
        }

        public ImmutableList<OrderedSource.OrderBy> getOrder()
        {
            return order;
        }

        public boolean isOrderPreserved()
        {
            return orderPreserved;
        }

        public void setOrder(ImmutableList<OrderedSource.OrderBy> order)
        {
            this.order = order;
            // An explicit order makes the frame orderable again, even after updateOrder had
            // cleared it.
            this.canHaveOrder = true;
        }

        public void preserveOrder()
        {
            this.orderPreserved = true;
        }

        public void updateOrder(ImmutableList<OrderedSource.OrderBy> order)
        {
            // The first child order that reaches an unordered frame is adopted, and any later one
            // clears it and blocks adoption until setOrder. Example: children preserving [a] and
            // then [b] leave order [a], then an empty order with canHaveOrder false. An empty
            // child order is adopted as empty and leaves the frame open to the next child.
            if (this.canHaveOrder
                && this.order.isEmpty())
            {
                this.order = order;
            }
            else
            {
                this.order = ImmutableList.of();
                this.canHaveOrder = false;
            }
        }
    }
}
