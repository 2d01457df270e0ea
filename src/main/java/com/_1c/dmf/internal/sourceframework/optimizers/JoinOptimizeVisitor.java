/*
 * Walks a source tree and merges joins between two wrapped SQL sources from the same database into
 * one SQL join. Each join's condition is first rewritten by a reused MarkVisitor, then split on
 * AND. Parts that became SQL markers form the SQL join condition, together with both sides' WHERE
 * clauses. Leftover parts are applied as filters on top of the merged source. When the sources
 * differ, their parameter names clash, or the join type or condition cannot be expressed, the join
 * is rebuilt as an ordinary JoinedSources.
 */
package com._1c.dmf.internal.sourceframework.optimizers;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.internal.sourceframework.AndExpressionSplitterBase;
import com._1c.dmf.internal.sourceframework.ISourceBaseContext;
import com._1c.dmf.internal.sourceframework.optimizers.mark.MarkVisitor;
import com._1c.dmf.source.JoinedSources;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceException;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.Sources;
import com._1c.dmf.source.SqlSource;
import com._1c.dmf.source.expression.BooleanSourceExpression;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.expressions.SqlExpressions;
import com._1c.dmf.sql.operators.JoinedTable;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

/**
 * Visitor that tries to merge joins between SQL sources into a single SQL join
 */
final class JoinOptimizeVisitor extends NonCloningSqlSourceVisitor {

  private final ISourceBaseContext context;
  /**
   * Shared with every MarkVisitor this class creates, so markers can resolve aliases to wrapped
   * SQL sources.
   */
  private final Map<SourceIdentifier, SqlSourceWrapper> aliasToSource;
  // Created lazily and reused for every visited join
  private MarkVisitor markVisitor;

  JoinOptimizeVisitor(ISourceBaseContext context, Map<SourceIdentifier, SqlSourceWrapper> aliasToSource) {
    Preconditions.checkNotNull(context, "context must not be null");
    Preconditions.checkNotNull(aliasToSource, "aliasToSource must not be null");

    this.context = context;
    this.aliasToSource = aliasToSource;
    markVisitor = null;
  }

  /**
   * Marker expressions are returned as they are, without visiting their children.
   */
  @Override
  public SourceExpression visit(SourceExpression expression) {
    // Skipping already marked expressions
    if (expression instanceof ISqlExpressionMarker) {
      return expression;
    } else {
      return super.visit(expression);
    }
  }

  @Override
  public BooleanSourceExpression visit(BooleanSourceExpression expression) {
    if (expression instanceof ISqlExpressionMarker) {
      return expression;
    } else {
      return super.visit(expression);
    }
  }

  @Override
  protected Source visitJoinedSources(JoinedSources.JoinType type, Source visitedLeft, Source visitedRight,
                                      BooleanSourceExpression condition) {
    // Built up front so every early exit below can return the unmerged join.
    JoinedSources clonedSource = Sources.joinedSources(type, visitedLeft, visitedRight, condition);
    if (!(visitedLeft instanceof SqlSourceWrapper) || !(visitedRight instanceof SqlSourceWrapper)) {
      // Simplification works only for joins between SqlSources
      return clonedSource;
    }
    SqlSourceWrapper left = (SqlSourceWrapper)visitedLeft;
    SqlSourceWrapper right = (SqlSourceWrapper)visitedRight;
    if (!left.getSqlSourceId().equals(right.getSqlSourceId())) {
      // Simplification works only for joins between sources from same database
      return clonedSource;
    }

    // A null database type takes the strict branch below, the same as any engine other than MS SQL
    // Server and DBENG8.
    DatabaseType dbType = context.getDbType(left.getSqlSourceId());
    // Null means both sides use at least one SQL parameter with the same name.
    List<SqlSource.ParamInfo> params = getMergedParams(left.getParams(), right.getParams());
    // Cannot merge SqlSources with intersecting SQL params
    if (params == null) {
      return clonedSource;
    }

    // Other engines only merge INNER and LEFT joins. FULL gives up, and RIGHT is rewritten as LEFT
    // with the sides swapped, so A RIGHT JOIN B becomes B LEFT JOIN A.
    if (dbType == null || !dbType.equals(DatabaseType.MS_SQL_SERVER) && !dbType.equals(DatabaseType.DBENG8)) {
      if (type.equals(JoinedSources.JoinType.FULL)) {
        return clonedSource;
      }
      if (type.equals(JoinedSources.JoinType.RIGHT)) {
        left = (SqlSourceWrapper) visitedRight;
        right = (SqlSourceWrapper) visitedLeft;
        type = JoinedSources.JoinType.LEFT;
      }
    }

    // With LEFT, left gets simplifyQuery(false, true, false) and right gets (true, false, false).
    // With INNER, both flags are true for both sides.
    boolean isLeftOrInner = type.equals(JoinedSources.JoinType.INNER) || type.equals(JoinedSources.JoinType.LEFT);
    boolean isRightOrInner = type.equals(JoinedSources.JoinType.INNER) || type.equals(JoinedSources.JoinType.RIGHT);
    left.simplifyQuery(isRightOrInner, isLeftOrInner, false);
    right.simplifyQuery(isLeftOrInner, isRightOrInner, false);
    right.transferColumnsTo(left);

    // The visitor is pointed at the merged left side, so the condition's markers refer to it.
    MarkVisitor markVisitor = getMarkVisitor(left);
    BooleanSourceExpression newCondition = markVisitor.visit(condition);

    ConditionAnalyzer conditionAnalyzer = new ConditionAnalyzer();
    conditionAnalyzer.process(newCondition);
    // Unconverted conjuncts are tolerated only for INNER joins with at least one converted
    // conjunct. For example, INNER with marked a and unmarked b joins on a and then filters by b,
    // while LEFT with b gives up.
    if (!conditionAnalyzer.getLeftExpressions().isEmpty() && (!type.equals(JoinedSources.JoinType.INNER)
        || conditionAnalyzer.getTransformedExpressions().isEmpty())) {
      right.transferColumnsTo(right);
      return clonedSource;
    }

    // Conjuncts are ANDed as left WHERE, then join condition, then right WHERE. Each WHERE is
    // cleared so it is not applied twice.
    SqlExpression joinCondition = ApplyAndHelper.applyAndSql(conditionAnalyzer.getTransformedExpressions());
    if (left.getWhereCondition() != null) {
      joinCondition = SqlExpressions.and(left.getWhereCondition(), joinCondition);
      left.setWhereCondition(null);
    }
    if (right.getWhereCondition() != null) {
      joinCondition = SqlExpressions.and(joinCondition, right.getWhereCondition());
      right.setWhereCondition(null);
    }
    left.performJoin(right, convertJoinType(type), joinCondition);
    // The unconverted conjuncts are wrapped as filters, one level per conjunct, in list order.
    return applyFilters(left, conditionAnalyzer.getLeftExpressions());
  }

  /**
   * A single MarkVisitor is built on first use; later joins only retarget it to the new current
   * source.
   */
  private MarkVisitor getMarkVisitor(Source currentSource) {
    if (markVisitor == null) {
      markVisitor = new MarkVisitor(currentSource, context, aliasToSource, null, false);
    } else {
      markVisitor.setCurrentSource(currentSource);
    }
    return markVisitor;
  }

  private static Source applyFilters(Source source, List<BooleanSourceExpression> filters) {
    for (BooleanSourceExpression filter : filters) {
      source = Sources.filteredSource(source, filter);
    }
    return source;
  }

  /**
   * If either list is empty, the other list itself is returned. Otherwise left is copied and right
   * appended, so [p1] and [p2] give [p1, p2], while [p1] and [p1] give null.
   */
  @Nullable
  private static List<SqlSource.ParamInfo> getMergedParams(List<SqlSource.ParamInfo> left, List<SqlSource.ParamInfo> right) {
    if (left.isEmpty()) {
      return right;
    }
    if (right.isEmpty()) {
      return left;
    }
    List<SqlSource.ParamInfo> result = Lists.newArrayList(left);
    Set<SqlIdentifier> usedIdentifiers = StreamSupport.stream(left)
        .map(SqlSource.ParamInfo::getSqlParamName)
        .collect(Collectors.toSet());
    for (SqlSource.ParamInfo paramInfo : right) {
      if (usedIdentifiers.contains(paramInfo.getSqlParamName())) {
        // Params collision
        return null;
      }
      result.add(paramInfo);
    }
    return result;
  }

  /**
   * Maps the source-level join type to the SQL table join type of the same name; any other value
   * throws SourceException.
   */
  private static JoinedTable.JoinType convertJoinType(JoinedSources.JoinType joinType) {
    switch (joinType) {
      case INNER:
        return JoinedTable.JoinType.INNER;
      case LEFT:
        return JoinedTable.JoinType.LEFT;
      case RIGHT:
        return JoinedTable.JoinType.RIGHT;
      case FULL:
        return JoinedTable.JoinType.FULL;
      default:
        throw new SourceException("Unknown join type " + joinType);
    }
  }

  /**
   * Marked conjuncts yield their SQL expression; anything else yields null, meaning it has no SQL
   * form.
   */
  private static class ConditionAnalyzer extends AndExpressionSplitterBase<SqlExpression> {
    @Override
    protected SqlExpression tryTransform(BooleanSourceExpression expression) {
      if (expression instanceof ISqlExpressionMarker) {
        return ((ISqlExpressionMarker)expression).getSqlExpression();
      }
      return null;
    }
  }
}
