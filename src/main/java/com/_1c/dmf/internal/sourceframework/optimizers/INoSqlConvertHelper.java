package com._1c.dmf.internal.sourceframework.optimizers;

import com._1c.dmf.source.SourceException;
import com._1c.dmf.source.expression.BooleanSourceExpression;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Вспомогательный класс для преобразования условий-фильтров для последующей выгрузки данных из NoSQL-хранилища.
 *
 * @param <T> класс преобразованных условий-фильтров
 */
interface INoSqlConvertHelper<T>
{
    /**
     * @return нужно ли отмечать фильтр как полностью обработанный
     */
    boolean canRemoveFilter();

    /**
     * Задать позволено ли отмечать фильтр как полностью обработанный.
     *
     * @param canRemoveFilter можно ли отмечать фильтр как обработанный
     */
    void setCanRemoveFilter(boolean canRemoveFilter);

    /**
     * Проверка на специальность условия-фильтра.
     *
     * @return <code>true</code>, если условие-фильтр нельзя обрабатывать обычным способом
     */
    default boolean isFilterSpecial(BooleanSourceExpression filter)
    {
        // By default no filter is special, so convertSpecialFilters is never reached.
        return false;
    }

    /**
     * Служебный класс-контейнер для специальных фильтров-условий.
     *
     * @param <T> тип преобразованного фильтра-условия
     */
    class ConvertedSpecialFilters<T>
    {
        private final List<T> filters;
        private final List<BooleanSourceExpression> filtersLeft;

        protected ConvertedSpecialFilters(List<T> filters, List<BooleanSourceExpression> filtersLeft)
        {
            Preconditions.checkNotNull(filters, "filters must not be null");
            Preconditions.checkNotNull(filtersLeft, "filtersLeft must not be null");
            this.filters = filters;
            this.filtersLeft = filtersLeft;
        }

        public List<T> getFilters()
        {
            return filters;
        }

        public List<BooleanSourceExpression> getFiltersLeft()
        {
            return filtersLeft;
        }
    }

    /**
     * Преобразование специальных фильтров-условий.
     *
     * @param filters специальные фильтры-условия
     * @return преобразованные фильтры-условия
     */
    default ConvertedSpecialFilters<T> convertSpecialFilters(List<BooleanSourceExpression> filters)
    {
        // Implementations that report special filters must override this, or convertFilters
        // throws.
        throw new SourceException("No special filters for " + this.getClass());
    }

    /**
     * Преобразование выражения.
     *
     * @param filter выражение
     * @return преобразованное выражение, либо {@code null}, если выражение не можеть быть преобразавано
     */
    @Nullable
    T convert(BooleanSourceExpression filter);

    /**
     * Применение логического И к набору преобразованных выражений.
     *
     * @param filters набор выражений
     * @return результат логической функции "И"
     */
    T applyAnd(List<T> filters);

    /**
     * Преобразование фильтров для последующей выгрузки данных из NoSQL-хранилища.
     *
     * @param filtersToConvert список фильтров для преобразования
     * @return {@link Filters}
     */
    default Filters<T> convertFilters(List<BooleanSourceExpression> filtersToConvert)
    {
        List<T> filters = Lists.newArrayList();
        List<BooleanSourceExpression> specialFilters = Lists.newArrayList();
        List<BooleanSourceExpression> filtersLeft = Lists.newArrayList();

        // Специальные фильтры откладываются, остальные преобразуются; непреобразованные или
        // не полностью обработанные остаются в filtersLeft
        for (BooleanSourceExpression filter : filtersToConvert)
        {
            if (isFilterSpecial(filter))
            {
                specialFilters.add(filter);
                continue;
            }
            // The flag is reset before every convert, so convert may clear it only for the current
            // filter.
            setCanRemoveFilter(true);
            T convertedFilter = convert(filter);
            if (convertedFilter != null)
                filters.add(convertedFilter);
            // A filter that converted but only partly is both applied to the store and kept for
            // later checking.
            if (convertedFilter == null || !canRemoveFilter())
                filtersLeft.add(filter);
        }

        // Special filters are converted together, after all others, so their results come last in
        // filters.
        if (!specialFilters.isEmpty())
        {
            ConvertedSpecialFilters<T> convertedSpecialFilters = convertSpecialFilters(specialFilters);
            filters.addAll(convertedSpecialFilters.getFilters());
            filtersLeft.addAll(convertedSpecialFilters.getFiltersLeft());
        }

        // With no convertible filters the combined filter is null and applyAnd is not called with
        // an empty list.
        return new Filters<>(filters.isEmpty() ? null : applyAnd(filters), filtersLeft);
    }

    /**
     * Результат преобразования фильтров.
     *
     * @param <T> конвертированный фильтр
     */
    class Filters<T>
    {
        private final T filter;
        private final List<BooleanSourceExpression> filtersLeft;

        private Filters(T filter, List<BooleanSourceExpression> filtersLeft)
        {
            // filter may be null, meaning no filtering on the store side.
            Preconditions.checkNotNull(filtersLeft, "filtersLeft must not be null");
            this.filter = filter;
            this.filtersLeft = filtersLeft;
        }

        @Nullable
        public T getFilter()
        {
            return filter;
        }

        /**
         * Фильтры, которые не могут быть использованы при фильтрации NoSQL-хранилища.
         */
        public List<BooleanSourceExpression> getFiltersLeft()
        {
            return filtersLeft;
        }
    }
}
