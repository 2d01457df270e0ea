package com._1c.dmf.internal.sourceframework.optimizers;

import com._1c.dmf.source.AliasedSource;
import com._1c.dmf.source.CustomSource;
import com._1c.dmf.source.DistinctSource;
import com._1c.dmf.source.FixedDataSource;
import com._1c.dmf.source.OrderedColumns;
import com._1c.dmf.source.ProjectionSource;
import com._1c.dmf.source.RowNumeratorSource;
import com._1c.dmf.source.SimpleGroupBySource;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.Sources;
import com._1c.dmf.source.SqlSource;
import com._1c.dmf.source.TableSource;
import com._1c.dmf.source.UnionSource;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.operators.ColumnAssignment;
import com._1c.dmf.sql.operators.SelectOperator;
import com._1c.dmf.sql.operators.SqlOperators;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import java8.util.Maps;

/**
 * Eliminate unused columns.
 */
public final class UnusedColumnsEliminator implements ISourceOptimizer {
  /**
   * The collector is reused across calls, so one eliminator instance must not be used for several
   * optimizeSource calls at the same time.
   */
  private final GetColumnsVisitor getColumnsVisitor = new GetColumnsVisitor();

  @Override
  public Source optimizeSource(Source source) {
    // Clearing first keeps aliases and column usages from an earlier source out of this pass.
    getColumnsVisitor.reset();
    getColumnsVisitor.visit(source);

    // Two passes: the whole tree is scanned for column references before any source is trimmed,
    // because a reference may sit anywhere above the aliased source it reads from.
    return new EliminateColumnsVisitor(getColumnsVisitor.getConvertibleAliases(),
        getColumnsVisitor.getUsedColumnByAlias()).visit(source);
  }

  /**
   * Visitor collecting used columns and aliases where convertation is possible (where full source
   * scanning is performed).
   */
  private static final class GetColumnsVisitor extends VoidSourceAggregator {
    private final Set<SourceIdentifier> convertibleAliases = Sets.newHashSet();
    private final Map<SourceIdentifier, Set<SourceIdentifier>> usedColumnByAlias = com.google.common.collect.Maps
        .newHashMap();
    private boolean isSourceConvertible = false;

    private void reset() {
      convertibleAliases.clear();
      usedColumnByAlias.clear();
      isSourceConvertible = false;
    }

    public Set<SourceIdentifier> getConvertibleAliases() {
      return convertibleAliases;
    }

    public Map<SourceIdentifier, Set<SourceIdentifier>> getUsedColumnByAlias() {
      return usedColumnByAlias;
    }

    @Override
    public Void visit(Source source) {
      // Below DISTINCT or UNION, dropping a column could change which rows are equal, so the flag
      // is switched off for the subtree and restored afterwards.
      if (source instanceof DistinctSource || source instanceof UnionSource) {
        if (isSourceConvertible) {
          isSourceConvertible = false;
          super.visit(source);
          isSourceConvertible = true;

          return null;
        } else {
          return super.visit(source);
        }
      } else if (source instanceof AliasedSource) {
        // to support recursive visiting the places where source is closed for requests from
        // outside, we check convertibility for AliasedSource

        // another important consequence from the source structure is that we have to use
        // "isSourceConvertible" flag to identify situation where requests from source are really
        // possible. E.g., there is a ProjectionSource over CustomSource; we could remove some
        // columns from the ProjectionSource; but existing of the ProjectionSource signals that
        // CustomSource might be read out of the logically expected columns of the source; so, we
        // should keep that columns.
        if (isSourceConvertible) {
          // This aliased source is read from outside by alias, so its column list can be trimmed
          // to the referenced columns.
          convertibleAliases.add(((AliasedSource) source).getAlias());
        } else if (source instanceof RowNumeratorSource) {
          // we could not eliminate unused columns from RowNumeratorSource, because that sources
          // affects count of rows in the specific source

          return super.visit(source);
        } else {
          // The flag is on only while this source's inner subtree is visited, so only its inner
          // aliased sources become convertible; this source itself keeps its columns.
          isSourceConvertible = true;
          super.visit(source);
          isSourceConvertible = false;

          return null;
        }
      }

      return super.visit(source);
    }

    @Override
    protected Void visitAliasedColumnSourceExpression(
        SourceIdentifier sourceAlias,
        SourceIdentifier columnName) {
      // Records every column referenced through an alias, in any position, so a column counts as
      // used even if only a filter or an order reads it.
      Maps.computeIfAbsent(usedColumnByAlias, sourceAlias,
          (k) -> Sets.newHashSet()).add(columnName);

      return null;
    }
  }

  /**
   * Rebuilds only sources whose alias was marked convertible, keeping only the columns recorded
   * for that alias.
   */
  private static final class EliminateColumnsVisitor extends NonCloningSqlSourceVisitor {
    private final Set<SourceIdentifier> convertibleAliases;
    private final Map<SourceIdentifier, Set<SourceIdentifier>> usedColumnByAlias;

    private EliminateColumnsVisitor(
        Set<SourceIdentifier> convertibleAliases,
        Map<SourceIdentifier, Set<SourceIdentifier>> usedColumnByAlias) {
      Preconditions.checkNotNull(convertibleAliases, "convertibleAliases must not be null");
      Preconditions.checkNotNull(usedColumnByAlias, "usedColumnByAlias must not be null");

      this.convertibleAliases = convertibleAliases;
      this.usedColumnByAlias = usedColumnByAlias;
    }

    @Override
    public Source visit(Source source) {
      if (source instanceof AliasedSource) {
        SourceIdentifier alias = ((AliasedSource) source).getAlias();
        if (convertibleAliases.contains(alias)) {
          // An alias with no recorded references gets an empty set, so its columns shrink to one
          // (see the empty-set branches) or, for a RowNumeratorSource, the source is dropped.
          Set<SourceIdentifier> usedColumns = Maps.getOrDefault(usedColumnByAlias, alias,
              Collections.emptySet());
          return keepColumns(source, usedColumns);
        }
      }

      return super.visit(source);
    }

    private Source keepColumns(Source source, Set<SourceIdentifier> usedColumns) {
      if (source instanceof CustomSource) {
        return keepColumns((CustomSource) source, usedColumns);
      } else if (source instanceof FixedDataSource) {
        return keepColumns((FixedDataSource) source, usedColumns);
      } else if (source instanceof ProjectionSource) {
        return keepColumns((ProjectionSource) source, usedColumns);
      } else if (source instanceof RowNumeratorSource) {
        return keepColumns((RowNumeratorSource) source, usedColumns);
      } else if (source instanceof SimpleGroupBySource) {
        return keepColumns((SimpleGroupBySource) source, usedColumns);
      } else if (source instanceof SqlSource) {
        return keepColumns((SqlSource) source, usedColumns);
      } else if (source instanceof TableSource) {
        return keepColumns((TableSource) source, usedColumns);
      } else {
        return source;
      }
    }

    private static Source keepColumns(CustomSource source, Set<SourceIdentifier> usedColumns) {
      // Equal sizes are taken to mean every column is used; the comparison counts columns and does
      // not check their names.
      if (source.getColumns().size() == usedColumns.size()) {
        return source;
      }

      return Sources.customSource(source.getAlias(), source.getCustomSourceId(),
          keepOrderedColumns(source.getColumns(), usedColumns, true), source.getExternalExpressions(),
          source.getCustomFilterExpression(), source.getCustomData());
    }

    private static Source keepColumns(FixedDataSource source, Set<SourceIdentifier> usedColumns) {
      if (source.getColumns().size() == usedColumns.size()) {
        return source;
      }

      if (usedColumns.isEmpty()) {
        // column list must be not empty; so, we return just first column as "used"; it is ok,
        // because that is behavior of code generator; it's weird and should be changed; but now
        // projection sources and sources with explicit columns without column names (see
        // TableSource) are handled like that
        usedColumns = Collections.singleton(source.getColumns().get(0));
      }

      // Indices are collected in source column order, so each new row keeps the same column order
      // as the new column list, e.g. columns A,B,C with B unused give indices 0,2 and rows [a,c].
      List<Integer> usedIndices = Lists.newArrayListWithCapacity(usedColumns.size());
      ImmutableList.Builder<SourceIdentifier> newColumns = ImmutableList
          .builderWithExpectedSize(usedColumns.size());
      for (int i = 0; i < source.getColumns().size(); i++) {
        if (usedColumns.contains(source.getColumns().get(i))) {
          usedIndices.add(i);
          newColumns.add(source.getColumns().get(i));
        }
      }

      ImmutableList.Builder<Object[]> newData = ImmutableList
          .builderWithExpectedSize(source.getData().size());
      for (Object[] row: source.getData()) {
        Object[] newRow = new Object[usedIndices.size()];
        for (int i = 0; i < usedIndices.size(); i++) {
          newRow[i] = row[usedIndices.get(i)];
        }

        newData.add(newRow);
      }

      return Sources.fixedDataSource(source.getAlias(), newColumns.build(), newData.build());
    }

    private Source keepColumns(ProjectionSource source, Set<SourceIdentifier> usedColumns) {
      if (source.getColumns().size() == usedColumns.size()) {
        // Nothing to trim here, but the inner source is still visited so that convertible aliases
        // nested below are trimmed.
        return super.visit(source);
      }

      return Sources.projectionSource(source.getAlias(), visit(source.getSource()),
          keepOrderedColumns(source.getColumns(), usedColumns, true));
    }

    private Source keepColumns(RowNumeratorSource source, Set<SourceIdentifier> usedColumns) {
      if (usedColumns.isEmpty()) {
        // we could drop RowNumeratorSource only in the case when it is used to select columns only
        // and there are no alias from RowNumeratorSource

        return visit(source.getSource());
      } else {
        return super.visit(source);
      }
    }

    private Source keepColumns(SimpleGroupBySource source, Set<SourceIdentifier> usedColumns) {
      // The used set counts group-by columns too, but only aggregate columns are trimmed; group-by
      // columns always stay because they define the grouping.
      if (source.getGroupByColumns().size()
          + source.getColumns().size() == usedColumns.size()) {
        return super.visit(source);
      }

      return Sources.groupBySource(source.getAlias(), visit(source.getSource()),
          keepOrderedColumns(source.getColumns(), usedColumns, false),
          source.getGroupByColumns(), source.getHaving());
    }

    private static Source keepColumns(SqlSource source, Set<SourceIdentifier> usedColumns) {
      // Only a plain SELECT can have its select list shortened; other queries are returned
      // unchanged.
      if (!(source.getSqlQuery() instanceof SelectOperator)) {
        return source;
      }
      SelectOperator selectOperator = (SelectOperator) source.getSqlQuery();
      // Removing columns from a DISTINCT select could merge rows that differ only in dropped
      // columns, so it is left alone.
      if (selectOperator.isDistinct()) {
        return source;
      }

      if (usedColumns.isEmpty()) {
        // select list must be not empty; so, we return just first column as "used"
        usedColumns = Collections.singleton(SourceIdentifier.sourceName(
            selectOperator.getSelectList().get(0).getColumnName().getName()));
      }

      // This check comes after the empty-set substitution, so a one-column select with no used
      // columns is returned unchanged.
      if (selectOperator.getSelectList().size() == usedColumns.size()) {
        return source;
      }

      ImmutableList.Builder<ColumnAssignment> newSelectList = ImmutableList
          .builderWithExpectedSize(usedColumns.size());
      ImmutableList.Builder<Class<?>> newColumnClasses = ImmutableList
          .builderWithExpectedSize(usedColumns.size());
      for (int i = 0; i < selectOperator.getSelectList().size(); i++) {
        ColumnAssignment columnAssignment = selectOperator.getSelectList().get(i);
        if (usedColumns.contains(
            SourceIdentifier.sourceName(columnAssignment.getColumnName().getName()))) {
          newSelectList.add(columnAssignment);
          // Column classes are taken by the same index as the select list, so both lists must be
          // kept in step.
          newColumnClasses.add(source.getColumnClasses().get(i));
        }
      }

      return Sources.sqlSource(source.getAlias(),
          SqlOperators.select(
              newSelectList.build(),
              selectOperator.getTableSource(),
              selectOperator.getWhereCondition(),
              SqlOperators.groupBy(selectOperator.getGroupBy()),
              selectOperator.getHaving(),
              selectOperator.getOrderBy(),
              selectOperator.isDistinct(),
              selectOperator.getLimit(),
              selectOperator.getSkip()),
          newColumnClasses.build(),
          source.getParams(), source.getSqlSourceId());
    }

    private static Source keepColumns(TableSource source, Set<SourceIdentifier> usedColumns) {
      if (source.getColumns().size() == usedColumns.size()) {
        return source;
      }

      ImmutableList.Builder<SqlIdentifier> newColumns;
      ImmutableList.Builder<Class<?>> newColumnClasses;

      if (usedColumns.isEmpty()) {
        // column list must be not empty; so, we return just first column as "used"; it is ok,
        // because that is behavior of code generator; it's weird and should be changed
        newColumns = ImmutableList.<SqlIdentifier> builderWithExpectedSize(1)
            .add(source.getColumns().get(0));

        newColumnClasses = ImmutableList.<Class<?>> builderWithExpectedSize(1)
            .add(source.getColumnClasses().get(0));
      } else {
        newColumns = ImmutableList.<SqlIdentifier> builderWithExpectedSize(usedColumns.size());
        newColumnClasses = ImmutableList.<Class<?>> builderWithExpectedSize(usedColumns.size());
        for (int i = 0; i < source.getColumns().size(); i++) {
          SqlIdentifier columnName = source.getColumns().get(i);
          // Table columns are SqlIdentifier and are compared by name after conversion to
          // SourceIdentifier.
          if (usedColumns.contains(SourceIdentifier.sourceName(columnName.getName()))) {
            newColumns.add(columnName);
            newColumnClasses.add(source.getColumnClasses().get(i));
          }
        }
      }

      return Sources.tableSource(source.getAlias(), source.getTableName(),
          newColumns.build(), newColumnClasses.build(), source.getSqlSourceId());
    }

    /**
     * isSizeExpected is false where usedColumns may hold names outside this list, such as group-by
     * columns, so its size is no fit capacity hint.
     */
    private static <T> OrderedColumns<T> keepOrderedColumns(
        OrderedColumns<T> orderedColumns, Set<SourceIdentifier> usedColumns,
        boolean isSizeExpected) {
      // With no used columns the first name and expression are kept together so the list never
      // becomes empty.
      if (usedColumns.isEmpty()) {
        // column list must be not empty; so, we return just first column as "used"; it is ok,
        // because that is behavior of code generator; it's weird and should be changed
        return Sources.orderedColumns(ImmutableList.of(orderedColumns.getColumnNames().get(0)),
            ImmutableList.of(orderedColumns.getColumnExpressions().get(0)));
      }

      ImmutableList.Builder<SourceIdentifier> newColumnNames = isSizeExpected
          ? ImmutableList.<SourceIdentifier> builderWithExpectedSize(usedColumns.size())
          : ImmutableList.builder();
      ImmutableList.Builder<T> newColumnExpressions = isSizeExpected
          ? ImmutableList.<T> builderWithExpectedSize(usedColumns.size())
          : ImmutableList.builder();
      for (int i = 0; i < orderedColumns.size(); i++) {
        SourceIdentifier columnName = orderedColumns.getColumnNames().get(i);
        if (usedColumns.contains(columnName)) {
          newColumnNames.add(columnName);
          newColumnExpressions.add(orderedColumns.getColumnExpressions().get(i));
        }
      }

      return Sources.orderedColumns(newColumnNames.build(), newColumnExpressions.build());
    }
  }
}
