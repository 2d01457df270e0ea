/*
 * Pushes filtering, ordering, offset and limit that sit directly above a Nitrite or Xodus source
 * down into that native source, where the shown rules allow it. The visitor peels a wrapper chain
 * in a fixed order: limit, then offset, then order, then any number of filters. If the base of the
 * chain is a NoSQL source, it builds a NoSqlSource view of its columns, converts the filters with
 * a convert helper, and picks the first order column that belongs to the source. apply then
 * rebuilds whatever could not be pushed. The checkInnerSources flag stops the inner wrappers of a
 * chain that was already rejected from being examined again. Existing nodes are reused, not
 * cloned.
 */
package com._1c.dmf.internal.sourceframework.optimizers;

import com._1c.dmf.source.ColumnNameAndClass;
import com._1c.dmf.source.FilteredSource;
import com._1c.dmf.source.LimitedSource;
import com._1c.dmf.source.NitriteExpression;
import com._1c.dmf.source.NitriteSource;
import com._1c.dmf.source.NoSqlOrderOptions;
import com._1c.dmf.source.OrderedColumns;
import com._1c.dmf.source.OrderedSource;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.SourceWithOffset;
import com._1c.dmf.source.Sources;
import com._1c.dmf.source.XodusExpression;
import com._1c.dmf.source.XodusSource;
import com._1c.dmf.source.expression.BooleanSourceExpression;
import com.e1c.annotations.Nullable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * This optimizer tries to encapsulate all possible operations in back-ends (Nitrite/Xodus).
 */
public class NoSqlOptimizer implements ISourceOptimizer {

  @Override
  public Source optimizeSource(Source source) {
    return new NoSqlOptimizeVisitor().visit(source);
  }

  /**
   * Pairs column identifiers with column expressions by index; if an identifier appears twice, the
   * later column wins.
   */
  private static Map<SourceIdentifier, ColumnNameAndClass> getColumns(OrderedColumns<ColumnNameAndClass> columns) {
    Map<SourceIdentifier, ColumnNameAndClass> result = Maps.newHashMap();
    for (int i = 0; i < columns.size(); i++) {
      result.put(columns.getColumnNames().get(i), columns.getColumnExpressions().get(i));
    }
    return result;
  }

  private static final class NoSqlOptimizeVisitor extends NonCloningSqlSourceVisitor {

    /**
     * While false, wrapper sources go straight to the base visitor without being examined; it is
     * set back to true on reaching a source that is none of the four wrapper kinds.
     */
    private boolean checkInnerSources = true;

    @Override
    public Source visit(Source source) {
      if (checkInnerSources) {
        // Only the nesting limit over offset over order over filters is recognised. For example,
        // an offset placed above a limit leaves the limit unpeeled; the chain then fails the NoSQL
        // checks below and is not optimised at this level.
        Integer limit = null;
        Source innerSource;
        if (source instanceof LimitedSource) {
          LimitedSource limitedSource = (LimitedSource) source;
          innerSource = limitedSource.getSource();
          limit = limitedSource.getLimit();
        } else {
          innerSource = source;
        }

        Integer offset = null;
        if (innerSource instanceof SourceWithOffset) {
          SourceWithOffset sourceWithOffset = (SourceWithOffset) innerSource;
          innerSource = sourceWithOffset.getSource();
          offset = sourceWithOffset.getOffset();
        }

        ImmutableList<OrderedSource.OrderBy> order = null;
        if (innerSource instanceof OrderedSource) {
          OrderedSource orderedSource = (OrderedSource) innerSource;
          innerSource = orderedSource.getSource();
          order = orderedSource.getOrder();
        }

        // Filters are collected outermost first.
        List<BooleanSourceExpression> filters = Lists.newArrayList();
        while (innerSource instanceof FilteredSource) {
          FilteredSource filteredSource = (FilteredSource) innerSource;
          filters.add(filteredSource.getFilter());
          innerSource = filteredSource.getSource();
        }
        // Xodus is rewritten only when there is an order or a filter; offset or limit alone do not
        // trigger it. For Nitrite, offset or limit alone is enough.
        if (innerSource instanceof XodusSource && (order != null || !filters.isEmpty())) {
          return optimizeXodus((XodusSource) innerSource, filters, order, offset, limit);
        } else if (innerSource instanceof NitriteSource
            && (limit != null || offset != null || order != null || !filters.isEmpty())) {
          return optimizeNitrite((NitriteSource) innerSource, filters, order, offset, limit);
        } else {
          // The chain cannot be optimised at this level, so its inner wrappers are not examined
          // again as separate chains.
          checkInnerSources = false;
        }
      }
      if (!(source instanceof FilteredSource) &&
          !(source instanceof OrderedSource) &&
          !(source instanceof SourceWithOffset) &&
          !(source instanceof LimitedSource)) {
        checkInnerSources = true;
      }
      return super.visit(source);
    }

    private static Source optimizeNitrite(NitriteSource source, List<BooleanSourceExpression> filters,
        @Nullable ImmutableList<OrderedSource.OrderBy> order, @Nullable Integer offset, @Nullable Integer limit) {
      // apply rebuilds the peeled chain unchanged around the original source.
      if (source.getFilter() != null || source.getOrder() != null) {
        // source already has a native filter or order
        return apply(source, filters, order, offset, limit);
      } else {
        NoSqlSource noSqlSource = new NoSqlSource(source.getAlias(), getColumns(source.getColumns()));
        INoSqlConvertHelper<NitriteExpression> nitriteConvertHelper = new NitriteConvertHelper(noSqlSource);
        INoSqlConvertHelper.Filters<NitriteExpression> convertedFilters = nitriteConvertHelper.convertFilters(filters);
        NoSqlOrderOptions orderOptions = null;
        if (order != null) {
          // Only the first order column that belongs to this source becomes the native order; the
          // break skips the later ones.
          for (OrderedSource.OrderBy orderBy : order) {
            ColumnNameAndClass column = noSqlSource.getColumn(orderBy.getColumn());
            if (column != null) {
              orderOptions = NoSqlOrderOptions.orderOptions(column.getColumnName(),
                  orderBy.getOrder().equals(OrderedSource.Order.ASC), 0, -1);
              // DMF keeps the full order unless it has exactly one non-string key. With two keys,
              // the native order is set on the first key and the DMF order is still applied on
              // top.
              if (order.size() == 1) {
                // string columns are still ordered in DMF
                if (column.getColumnClass() != String.class) {
                  order = null;
                }
              }
              break;
            }
          }
        }
        // Example: all filters converted, order on a single int column, offset 10 and limit 5 give
        // orderOptions(column, asc, 10, 5) with no wrappers left. If any filter remains, offset
        // and limit stay as DMF wrappers and the native skip stays 0, with -1 used where no limit
        // is given.
        if (offset != null || limit != null) {
          //use Nitrite offset/limit (if possible) only if there are no filters and no order left
          if (convertedFilters.getFiltersLeft().isEmpty() && order == null) {
            int finalSkip = offset == null ? 0 : offset;
            int finalLimit = limit == null ? -1 : limit;
            if (orderOptions == null) {
              orderOptions = NoSqlOrderOptions.orderOptions(null, true, finalSkip, finalLimit);
            } else {
              orderOptions = NoSqlOrderOptions.orderOptions(orderOptions.getProperty(), orderOptions.isAscending(),
                  finalSkip, finalLimit);
            }
            offset = null;
            limit = null;
          }
        }
        // The new native source carries the converted filter and order options; apply wraps it
        // with the leftover filters, order, offset and limit.
        return apply(
            Sources.nitriteSource(source.getAlias(), source.getNoSqlStoreId(), source.getColumns(),
                convertedFilters.getFilter(), orderOptions), convertedFilters.getFiltersLeft(), order, offset, limit);
      }
    }

    private static Source optimizeXodus(XodusSource source, List<BooleanSourceExpression> filters,
        @Nullable ImmutableList<OrderedSource.OrderBy> order, @Nullable Integer offset, @Nullable Integer limit) {
      if (source.getFilter() != null || source.getOrder() != null) {
        // source already has a native filter or order
        return apply(source, filters, order, offset, limit);
      } else {
        NoSqlSource noSqlSource = new NoSqlSource(source.getAlias(), getColumns(source.getColumns()));
        INoSqlConvertHelper<XodusExpression> xodusConvertHelper = new XodusConvertHelper(noSqlSource);
        INoSqlConvertHelper.Filters<XodusExpression> convertedFilters = xodusConvertHelper.convertFilters(filters);
        NoSqlOrderOptions orderOptions = null;
        if (order != null) {
          for (OrderedSource.OrderBy orderBy : order) {
            ColumnNameAndClass column = noSqlSource.getColumn(orderBy.getColumn());
            if (column != null) {
              // Example: a single order on an int column, with all filters converted, offset 3 and
              // limit 7, gives orderOptions(column, asc, 3, 7) and clears all three wrappers. When
              // a filter remains, the skip is 0, the limit is -1 and the wrappers stay. With no
              // orderable column, offset and limit are never pushed to Xodus.
              boolean removeOrder = order.size() == 1 && column.getColumnClass() != String.class;
              boolean removeLimit = removeOrder && convertedFilters.getFiltersLeft().isEmpty();
              orderOptions =
                  // only the first matching column is ordered by in Xodus
                  NoSqlOrderOptions.orderOptions(column.getColumnName(),
                      orderBy.getOrder().equals(OrderedSource.Order.ASC),
                      offset == null || !removeLimit ? 0 : offset, limit == null || !removeLimit ? -1 : limit);
              if (removeOrder) {
                order = null;
                // offset and limit are pushed to Xodus only when both order and remaining filters are removed
                if (removeLimit) {
                  offset = null;
                  limit = null;
                }
              }
              break;
            }
          }
        }
        return apply(Sources.xodusSource(source.getAlias(), source.getNoSqlStoreId(), source.getColumns(),
            convertedFilters.getFilter(), orderOptions), convertedFilters.getFiltersLeft(), order, offset, limit);
      }
    }

    /**
     * Rebuilds the wrappers in the nesting that visit recognises: filters innermost, then order,
     * offset and limit. Filters are reversed so the first one collected, the outermost, ends up
     * outermost again.
     */
    private static Source apply(Source source, List<BooleanSourceExpression> filters, @Nullable
        ImmutableList<OrderedSource.OrderBy> order, @Nullable Integer offset, @Nullable Integer limit) {
      for (BooleanSourceExpression filter : Lists.reverse(filters)) {
        source = Sources.filteredSource(source, filter);
      }
      if (order != null) {
        source = Sources.orderedSource(source, order);
      }
      if (offset != null) {
        source = Sources.sourceWithOffset(source, offset);
      }
      if (limit != null) {
        source = Sources.limitedSource(source, limit);
      }
      return source;
    }
  }

}
