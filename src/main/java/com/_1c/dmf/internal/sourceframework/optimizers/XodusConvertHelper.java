/*
 * Translates boolean filters over a NoSqlSource into XodusExpression trees, returning null
 * whenever any part cannot be expressed so the caller keeps the original filter. convert
 * dispatches on expression type; conjunctions are flattened by addExpressions and passed to
 * applyAnd, which merges range bounds on the same property into a single between. The
 * canRemoveFilter flag starts true and is cleared by not-null conversions and by strict
 * comparisons on columns other than Integer and Long. While it is false, negations refuse to
 * convert. IS NULL filters bypass convert and go through convertSpecialFilters, which needs each
 * property's possible classes from the source.
 */
package com._1c.dmf.internal.sourceframework.optimizers;

import com._1c.dmf.common.Pair;
import com._1c.dmf.internal.sourceframework.xodus.expression.BetweenXodusExpression;
import com._1c.dmf.internal.sourceframework.xodus.expression.NotXodusExpression;
import com._1c.dmf.internal.sourceframework.xodus.expression.XodusExpressions;
import com._1c.dmf.source.ColumnNameAndClass;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.XodusExpression;
import com._1c.dmf.source.expression.AndSourceExpression;
import com._1c.dmf.source.expression.BooleanSourceExpression;
import com._1c.dmf.source.expression.EqSourceExpression;
import com._1c.dmf.source.expression.GtSourceExpression;
import com._1c.dmf.source.expression.GteSourceExpression;
import com._1c.dmf.source.expression.IsNullSourceExpression;
import com._1c.dmf.source.expression.LtSourceExpression;
import com._1c.dmf.source.expression.LteSourceExpression;
import com._1c.dmf.source.expression.NeqSourceExpression;
import com._1c.dmf.source.expression.NotNullSourceExpression;
import com._1c.dmf.source.expression.NotSourceExpression;
import com._1c.dmf.source.expression.OrSourceExpression;
import com._1c.dmf.source.expression.SourceExpressions;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneOffset;

final class XodusConvertHelper implements INoSqlConvertHelper<XodusExpression>
{
    private final NoSqlSource source;
    /**
     * Once cleared it stays false until setCanRemoveFilter resets it, so conversions later in the
     * same pass are affected too.
     */
    private boolean canRemoveFilter;

    XodusConvertHelper(NoSqlSource source)
    {
        Preconditions.checkNotNull(source, "source must not be null");

        this.source = source;
        this.canRemoveFilter = true;
    }

    @Override
    public boolean canRemoveFilter()
    {
        return canRemoveFilter;
    }

    @Override
    public void setCanRemoveFilter(boolean canRemoveFilter)
    {
        this.canRemoveFilter = canRemoveFilter;
    }

    @Override
    @Nullable
    public XodusExpression convert(BooleanSourceExpression expression)
    {
        // The operand is converted before convertNot checks the flag, so NOT over a not-null test
        // yields null because that inner conversion has just cleared canRemoveFilter.
        if (expression instanceof NotSourceExpression)
            return convertNot(convert(((NotSourceExpression) expression).getOperand()));
        else if (expression instanceof AndSourceExpression)
            return convertAnd((AndSourceExpression) expression);
        else if (expression instanceof OrSourceExpression)
            return convertOr((OrSourceExpression) expression);
        else if (expression instanceof NotNullSourceExpression)
            return convertNotNull(((NotNullSourceExpression) expression).getOperand());
        else if (expression instanceof EqSourceExpression)
        {
            EqSourceExpression eqSourceExpression = (EqSourceExpression) expression;
            return convertEq(eqSourceExpression.getLeftExpression(), eqSourceExpression.getRightExpression());
        }
        else if (expression instanceof NeqSourceExpression)
        {
            NeqSourceExpression neqSourceExpression = (NeqSourceExpression) expression;
            // Inequality goes through convertNot, so it too yields null once canRemoveFilter is
            // false.
            return convertNot(convertEq(neqSourceExpression.getLeftExpression(), neqSourceExpression.getRightExpression()));
        }
        else if (expression instanceof LtSourceExpression)
        {
            LtSourceExpression ltSourceExpression = (LtSourceExpression) expression;
            return convertLt(ltSourceExpression.getLeftExpression(), ltSourceExpression.getRightExpression());
        }
        else if (expression instanceof GtSourceExpression)
        {
            GtSourceExpression gtSourceExpression = (GtSourceExpression) expression;
            // a > b becomes b < a, so only the lt and lte paths exist; convertCompare then uses
            // isFlipped to decide whether the value is a lower or an upper bound.
            return convertLt(gtSourceExpression.getRightExpression(), gtSourceExpression.getLeftExpression());
        }
        else if (expression instanceof LteSourceExpression)
        {
            LteSourceExpression lteSourceExpression = (LteSourceExpression) expression;
            return convertLte(lteSourceExpression.getLeftExpression(), lteSourceExpression.getRightExpression());
        }
        else if (expression instanceof GteSourceExpression)
        {
            GteSourceExpression gteSourceExpression = (GteSourceExpression) expression;
            return convertLte(gteSourceExpression.getRightExpression(), gteSourceExpression.getLeftExpression());
        }

        // Any other expression type, including IS NULL, is reported as not convertible.
        return null;
    }

    @Override
    public boolean isFilterSpecial(BooleanSourceExpression filter)
    {
        return filter instanceof IsNullSourceExpression;
    }

    @Override
    public ConvertedSpecialFilters<XodusExpression> convertSpecialFilters(List<BooleanSourceExpression> filters)
    {
        List<BooleanSourceExpression> filtersLeft = Lists.newArrayList();
        List<Pair<String, SourceExpression>> tryToConvert = Lists.newArrayList();

        Map<String, Set<Class<?>>> filteredClassesByProperty = Maps.newHashMap();

        // Every filter passed in must be an IsNullSourceExpression; the cast throws
        // ClassCastException otherwise.
        for (IsNullSourceExpression filter : Iterables.transform(filters, IsNullSourceExpression.class::cast))
        {
            final SourceExpression operand = filter.getOperand();
            // Operands that do not resolve to a source column stay as ordinary filters.
            ColumnNameAndClass column = source.getColumn(operand);
            if (column == null)
            {
                filtersLeft.add(filter);
                continue;
            }

            // One property name can be reached through several columns with different classes, so
            // the classes seen for each name are gathered into a set.
            java8.util.Maps.computeIfAbsent(filteredClassesByProperty, column.getColumnName(), c -> Sets.newHashSet())
                .add(column.getColumnClass());
            tryToConvert.add(Pair.pair(column.getColumnName(), operand));
        }

        // A property is converted only when its null checks cover every class it can hold
        Set<String> converted = Sets.newHashSet();
        for (Map.Entry<String, Set<Class<?>>> entry : filteredClassesByProperty.entrySet())
        {
            // Example: property x with possible classes {Integer, Long} but a null check only on
            // its Integer column gives {Integer}, the sets differ, and that filter stays.
            if (source.getPossibleClasses(entry.getKey()).equals(entry.getValue()))
                converted.add(entry.getKey());
        }

        // Filters whose property was not converted are rebuilt as new isNull expressions and
        // returned with the unresolved ones.
        filtersLeft.addAll(StreamSupport.stream(tryToConvert)
            .filter(pair -> !converted.contains(pair.getFirst()))
            .map(Pair::getSecond)
            .map(SourceExpressions::isNull)
            .collect(Collectors.toList()));

        // Each fully covered property yields exactly one not(notNull(name)), however many filters
        // named it.
        return new ConvertedSpecialFilters<>(
            StreamSupport.stream(converted)
                .map(key -> XodusExpressions.not(XodusExpressions.notNull(key)))
                .collect(Collectors.toList()),
            filtersLeft);
    }

    @Nullable
    private XodusExpression convertNot(@Nullable XodusExpression operand)
    {
        // Returns null when the operand failed to convert or when canRemoveFilter is false.
        if (operand != null && canRemoveFilter)
            return XodusExpressions.not(operand);

        return null;
    }

    @Nullable
    private XodusExpression convertAnd(AndSourceExpression expression)
    {
        List<XodusExpression> convertedExpressions = Lists.newArrayList();
        // If either side fails, the whole conjunction fails; the right side is not converted once
        // the left has failed.
        if (!addExpressions(convertedExpressions, expression.getLeftExpression()) ||
            !addExpressions(convertedExpressions, expression.getRightExpression()))
        {
            return null;
        }

        return applyAnd(convertedExpressions);
    }

    @Override
    public XodusExpression applyAnd(List<XodusExpression> xodusExpressions)
    {
        // Keyed by property name; each holds the tightest lower or upper bound found across every
        // between in the list.
        Map<String, SourceExpression> betweenFrom = Maps.newHashMap();
        Map<String, SourceExpression> betweenTo = Maps.newHashMap();
        for (XodusExpression xodusExpression : xodusExpressions)
        {
            if (xodusExpression instanceof BetweenXodusExpression)
            {
                BetweenXodusExpression between = (BetweenXodusExpression) xodusExpression;
                // Example: between(x, MIN, 5) and then between(x, 3, MAX) give from 3 (MIN is
                // replaced) and to 5 (MAX is ignored), merging into between(x, 3, 5).
                updateBetweenBounds(betweenFrom, between.getProperty(), between.getFrom(), MIN_VALUE_BY_CLASS, true);
                updateBetweenBounds(betweenTo, between.getProperty(), between.getTo(), MAX_VALUE_BY_CLASS, false);
            }
        }

        XodusExpression result = null;
        // updateBetweenBounds always fills both maps for a property, so betweenTo has an entry for
        // every key seen here.
        for (Map.Entry<String, SourceExpression> fromEntry : betweenFrom.entrySet())
        {
            BetweenXodusExpression between =
                XodusExpressions.between(fromEntry.getKey(), fromEntry.getValue(), betweenTo.get(fromEntry.getKey()));
            result = result == null ? between : XodusExpressions.and(result, between);
        }

        // Move a non-negated operand to the front so the conjunction does not start with a negation
        if (result == null && xodusExpressions.get(0) instanceof NotXodusExpression)
        {
            // Swaps in place, so the caller's list is reordered; this only happens when no between
            // was present.
            for (int i = 1; i < xodusExpressions.size(); i++)
            {
                XodusExpression xodusExpression = xodusExpressions.get(i);
                if (!(xodusExpression instanceof NotXodusExpression))
                {
                    xodusExpressions.set(i, xodusExpressions.get(0));
                    xodusExpressions.set(0, xodusExpression);
                    break;
                }
            }
        }

        // Betweens already merged above are skipped; the remaining operands are chained left-deep
        // after them.
        for (XodusExpression xodusExpression : xodusExpressions)
        {
            if (!(xodusExpression instanceof BetweenXodusExpression))
                result = result == null ? xodusExpression : XodusExpressions.and(result, xodusExpression);
        }

        return result;
    }

    /**
     * Sentinel lower bounds for one-sided comparisons; its keys also define which column classes
     * convertCompare accepts. Double uses -Double.MAX_VALUE because Double.MIN_VALUE is the
     * smallest positive value. The LocalDateTime entry lies before year 1 by ZoneOffset.MAX's
     * total seconds, which is 18 hours.
     */
    private static final ImmutableMap<Class<?>, SourceExpression> MIN_VALUE_BY_CLASS =
        ImmutableMap.<Class<?>, SourceExpression>builder()
            .put(Integer.class, SourceExpressions.constant(Integer.MIN_VALUE))
            .put(Long.class, SourceExpressions.constant(Long.MIN_VALUE))
            .put(Double.class, SourceExpressions.constant(-Double.MAX_VALUE))
            .put(LocalDateTime.class,
                SourceExpressions.constant(LocalDateTime.of(1, 1, 1, 0, 0, 0)
                    .minusSeconds(ZoneOffset.MAX.getTotalSeconds())))
            .build();

    /**
     * Sentinel upper bounds used in the same way; updateBetweenBounds recognises both tables'
     * entries by equality.
     */
    private static final ImmutableMap<Class<?>, SourceExpression> MAX_VALUE_BY_CLASS =
        ImmutableMap.<Class<?>, SourceExpression>builder()
            .put(Integer.class, SourceExpressions.constant(Integer.MAX_VALUE))
            .put(Long.class, SourceExpressions.constant(Long.MAX_VALUE))
            .put(Double.class, SourceExpressions.constant(Double.MAX_VALUE))
            .put(LocalDateTime.class, SourceExpressions.constant(LocalDateTime.of(100_000, 1, 1, 1, 1, 1)))
            .build();

    /**
     * A real bound replaces a missing or sentinel one, a sentinel never overrides a real bound,
     * and two real bounds combine as max for the lower side or min for the upper side. The
     * combination is built as an expression rather than computed here.
     */
    private static void updateBetweenBounds(Map<String, SourceExpression> boundsMap, String property,
        SourceExpression value, Map<Class<?>, SourceExpression> valuesToIgnore, boolean isFrom)
    {
        final SourceExpression oldExpression;

        if ((oldExpression = boundsMap.get(property)) == null || valuesToIgnore.containsValue(oldExpression))
            boundsMap.put(property, value);
        else if (valuesToIgnore.containsValue(value))
            return;
        else
            boundsMap.put(property, isFrom ? SourceExpressions.max(oldExpression, value) :
                SourceExpressions.min(oldExpression, value));
    }

    /**
     * Flattens nested ANDs into dest recursively and stops at the first conjunct that fails to
     * convert. dest may then hold a partial list, but convertAnd discards it.
     */
    private boolean addExpressions(List<XodusExpression> dest, BooleanSourceExpression expression)
    {
        if (expression instanceof AndSourceExpression)
        {
            AndSourceExpression andSourceExpression = (AndSourceExpression) expression;
            return addExpressions(dest, andSourceExpression.getLeftExpression()) &&
                addExpressions(dest, andSourceExpression.getRightExpression());
        }

        XodusExpression convertedExpression = convert(expression);
        if (convertedExpression == null)
            return false;

        dest.add(convertedExpression);
        return true;
    }

    @Nullable
    private XodusExpression convertOr(OrSourceExpression sourceExpression)
    {
        final XodusExpression left, right;

        // OR converts only when both sides do; nested ORs are not flattened and become nested or
        // expressions.
        if ((left = convert(sourceExpression.getLeftExpression())) == null)
            return null;
        if ((right = convert(sourceExpression.getRightExpression())) == null)
            return null;

        return XodusExpressions.or(left, right);
    }

    @Nullable
    private XodusExpression convertNotNull(SourceExpression operand)
    {
        // A not-null test on anything that is not a source column is not converted.
        ColumnNameAndClass xodusColumn = source.getColumn(operand);
        if (xodusColumn == null)
            return null;

        // Clears the flag, which makes later negations in this pass return null.
        canRemoveFilter = false;

        return XodusExpressions.notNull(xodusColumn.getColumnName());
    }

    @Nullable
    private XodusExpression convertEq(SourceExpression leftExpression, SourceExpression rightExpression)
    {
        NoSqlSource.ColumnAndExpression columnAndExpression = source.getColumnAndExpression(leftExpression, rightExpression);
        // Equality is never converted when no column and expression pair is found, or for String
        // columns.
        if (columnAndExpression == null || columnAndExpression.getColumn().getColumnClass() == String.class)
            return null;

        return XodusExpressions.eq(columnAndExpression.getColumn().getColumnName(), columnAndExpression.getExpression());
    }

    @Nullable
    private XodusExpression convertLt(SourceExpression leftExpression, SourceExpression rightExpression)
    {
        return convertCompare(leftExpression, rightExpression, true);
    }

    @Nullable
    private XodusExpression convertLte(SourceExpression leftExpression, SourceExpression rightExpression)
    {
        return convertCompare(leftExpression, rightExpression, false);
    }

    @Nullable
    private XodusExpression convertCompare(SourceExpression leftExpression, SourceExpression rightExpression, boolean isStrict)
    {
        NoSqlSource.ColumnAndExpression columnAndExpression = source.getColumnAndExpression(leftExpression, rightExpression);
        // Only Integer, Long, Double and LocalDateTime columns, the keys of the sentinel table,
        // can become range bounds.
        if (columnAndExpression == null ||
            !MIN_VALUE_BY_CLASS.containsKey(columnAndExpression.getColumn().getColumnClass()))
        {
            return null;
        }

        // Strict comparisons on integral columns are turned into inclusive bounds shifted by one
        final SourceExpression expression;
        if (isStrict)
        {
            if (columnAndExpression.getColumn().getColumnClass() == Integer.class)
            {
                // Example: x < 5 on an Integer column becomes between(x, MIN, 5 + -1); the flipped
                // form 5 < x becomes between(x, 5 + 1, MAX).
                expression =
                    SourceExpressions.plus(columnAndExpression.getExpression(),
                        SourceExpressions.constant(columnAndExpression.isFlipped() ? +1 : -1));
            }
            else if (columnAndExpression.getColumn().getColumnClass() == Long.class)
            {
                expression =
                    SourceExpressions.plus(columnAndExpression.getExpression(),
                        SourceExpressions.constant(columnAndExpression.isFlipped() ? +1L : -1L));
            }
            else
            {
                // Double and LocalDateTime have no next value to shift to, so the bound stays
                // inclusive and the flag is cleared.
                canRemoveFilter = false;
                expression = columnAndExpression.getExpression();
            }
        }
        else
            expression = columnAndExpression.getExpression();

        // When flipped, the value is the lower bound and the upper side takes the class's maximum
        // sentinel; otherwise the minimum sentinel is the lower bound and the value is the upper.
        return XodusExpressions.between(
            columnAndExpression.getColumn().getColumnName(),
            columnAndExpression.isFlipped() ? expression :
                MIN_VALUE_BY_CLASS.get(columnAndExpression.getColumn().getColumnClass()),
            columnAndExpression.isFlipped() ?
                MAX_VALUE_BY_CLASS.get(columnAndExpression.getColumn().getColumnClass()) : expression);
    }
}
