/*
 * Rewrites a source tree through the non-cloning visitor while tracking which source the
 * expressions being visited refer to. The currentSources stack starts with the constructor's
 * source; each source kind pushes the source whose rows its expressions read, visits, then pops,
 * so getCurrentSource always gives the innermost scope. Scalar, IN, EXISTS and NOT EXISTS
 * subqueries push the current source onto externalSources while their body is visited, giving
 * subclasses the chain of enclosing scopes. Every push is matched by a pop in the same branch, so
 * both stacks return to their previous depth after each visit.
 */
package com._1c.dmf.internal.sourceframework.optimizers;

import com._1c.dmf.source.CustomSource;
import com._1c.dmf.source.FilteredSource;
import com._1c.dmf.source.OrderedSource;
import com._1c.dmf.source.ProjectionSource;
import com._1c.dmf.source.SimpleGroupBySource;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceAggregateFunction;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.SqlSource;
import com._1c.dmf.source.expression.BooleanSourceExpression;
import com._1c.dmf.source.expression.ExistsSourceExpression;
import com._1c.dmf.source.expression.InSubSourceSourceExpression;
import com._1c.dmf.source.expression.NotExistsSourceExpression;
import com._1c.dmf.source.expression.ScalarSourceExpression;
import com._1c.dmf.sourceframework.visitor.AbstractSourceVisitor;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public class VisitorWithCurrentSource extends NonCloningSqlSourceVisitor {

  /**
   * Stack of enclosing scopes for nested subqueries; the last entry is the innermost one.
   */
  private final List<Source> externalSources;
  /**
   * Scope stack whose last entry is the current source; never empty once built, since only the
   * pops that follow pushes remove entries.
   */
  private List<Source> currentSources;

  protected VisitorWithCurrentSource(Source currentSource) {
    super();

    Preconditions.checkNotNull(currentSource, "currentSource must not be null");

    this.externalSources = Lists.newArrayList();
    this.currentSources = Lists.<Source> newArrayList(currentSource);
  }

  /**
   * Replaces the whole stack with a single entry, dropping anything pushed so far.
   */
  public void setCurrentSource(Source currentSource) {
    currentSources.clear();
    currentSources.add(currentSource);
  }

  @Override
  public Source visit(Source source) {
    // A SQL source opens no new scope, so expressions such as its parameters stay bound to the
    // enclosing current source.
    if (source instanceof SqlSource) {
      return super.visit(source);
    } else if (source instanceof ProjectionSource) {
      // Projection column expressions read from the inner source, so it is pushed before the base
      // visit handles the columns and the inner source.
      addToStack(((ProjectionSource) source).getSource());
      Source result = super.visit(source);
      removeTopFromStack();

      return result;
    } else if (source instanceof CustomSource) {
      CustomSource customSource = (CustomSource) source;

      // External expressions are visited before the custom source is pushed, so they resolve
      // against the outer scope; filter expressions are visited after the push and resolve against
      // the custom source itself.
      List<SourceExpression> visitedExternalExpressions = StreamSupport.stream(
          customSource.getExternalExpressions())
              .map(e -> visit(e)).collect(Collectors.toList());

      addToStack(source);
      Source result = visitCustomSource(
          customSource.getAlias(),
          customSource.getCustomSourceId(),
          customSource.getColumns(),
          visitedExternalExpressions,
          customSource.getCustomFilterExpression() == null
              ? null
              : new AbstractSourceVisitor.VisitedOrderedColumns<>(
                  customSource.getCustomFilterExpression().getColumnNames(),
                  StreamSupport.stream(customSource.getCustomFilterExpression().getColumnExpressions())
                      .map(e -> visit(e))
                      .collect(Collectors.toList())),
          customSource.getCustomData());
      removeTopFromStack();

      return result;
    } else if (source instanceof SimpleGroupBySource) {
      SimpleGroupBySource simpleGroupBySource = (SimpleGroupBySource) source;

      // Aggregate and group-by expressions read input rows, so the input source is the scope for
      // them; it is popped before HAVING is handled.
      addToStack(simpleGroupBySource.getSource());
      @SuppressWarnings("unchecked")
      AbstractSourceVisitor.VisitedOrderedColumns<SourceAggregateFunction> columns =
      new AbstractSourceVisitor.VisitedOrderedColumns<>(
          simpleGroupBySource.getColumns().getColumnNames(),
          StreamSupport.stream(simpleGroupBySource.getColumns().getColumnExpressions())
              .map(e -> visit(e))
              .collect(Collectors.toList()));

      AbstractSourceVisitor.VisitedOrderedColumns<SourceExpression> groupByColumns =
          new AbstractSourceVisitor.VisitedOrderedColumns<>(
              simpleGroupBySource.getGroupByColumns().getColumnNames(),
              StreamSupport.stream(simpleGroupBySource.getGroupByColumns().getColumnExpressions())
                  .map(e -> visit(e))
                  .collect(Collectors.toList()));
      removeTopFromStack();

      // HAVING refers to the grouped output, so the group-by source itself becomes the scope while
      // HAVING and the input source are visited.
      addToStack(simpleGroupBySource);
      Source result = visitSimpleGroupBySource(
          simpleGroupBySource.getAlias(),
          visit(simpleGroupBySource.getSource()),
          columns,
          groupByColumns,
          simpleGroupBySource.getHaving() == null ? null : visit(simpleGroupBySource.getHaving()));
      removeTopFromStack();

      return result;
    } else if (source instanceof FilteredSource) {
      FilteredSource filteredSource = (FilteredSource) source;

      // The filter reads the input's columns and is visited first, with the input as scope, then
      // the input source itself is visited.
      addToStack(filteredSource.getSource());
      BooleanSourceExpression visitedFilter = visit(filteredSource.getFilter());
      Source visitedSource = visit(filteredSource.getSource());
      Source result = visitFilteredSource(visitedSource, visitedFilter);
      removeTopFromStack();

      return result;
    } else if (source instanceof OrderedSource) {
      OrderedSource orderedSource = (OrderedSource) source;
      // Sort expressions are resolved against the input source, like the filter above.
      addToStack(orderedSource.getSource());
      List<AbstractSourceVisitor.VisitedOrderBy<SourceExpression>> visitedOrder = StreamSupport.stream(orderedSource.getOrder())
          .map(o -> new AbstractSourceVisitor.VisitedOrderBy<SourceExpression>(visit(o.getColumn()), o.getOrder()))
          .collect(Collectors.toList());
      Source visitedSource = visit(orderedSource.getSource());
      Source result = visitOrderedSource(visitedSource, visitedOrder);
      removeTopFromStack();

      return result;
    } else {
      // Any other source kind is its own scope for the expressions the base visitor reaches.
      addToStack(source);
      Source result = super.visit(source);
      removeTopFromStack();

      return result;
    }
  }

  @Override
  public SourceExpression visit(SourceExpression expression) {
    if (expression instanceof ScalarSourceExpression) {
      // The scope that owns the scalar subquery is recorded as external while the subquery body is
      // visited, then removed.
      externalSources.add(getCurrentSource());
      SourceExpression result = super.visit(expression);
      externalSources.remove(externalSources.size() - 1);
      return result;
    }
    return super.visit(expression);
  }

  @Override
  public BooleanSourceExpression visit(BooleanSourceExpression expression) {
    if (expression instanceof InSubSourceSourceExpression) {
      InSubSourceSourceExpression inSubSourceSourceExpression = (InSubSourceSourceExpression) expression;
      // The operand belongs to the outer level, so it is visited before the external entry is
      // pushed; only the sub-source sees it.
      SourceExpression visitedOperand = visit(inSubSourceSourceExpression.getOperand());
      externalSources.add(getCurrentSource());
      Source visitedSubSource = visit(inSubSourceSourceExpression.getSubSource());
      externalSources.remove(externalSources.size() - 1);
      return visitInSubSourceExpression(visitedOperand, visitedSubSource);
    } else if (expression instanceof ExistsSourceExpression
        || expression instanceof NotExistsSourceExpression) {
      externalSources.add(getCurrentSource());
      BooleanSourceExpression result = super.visit(expression);
      externalSources.remove(externalSources.size() - 1);
      return result;
    }
    return super.visit(expression);
  }

  /**
   * Returns the live list, which changes during a visit.
   */
  public List<Source> getExternalSources() {
    return externalSources;
  }

  /**
   * Top of the scope stack; it would throw on an empty stack.
   */
  public Source getCurrentSource() {
    return currentSources.get(currentSources.size() - 1);
  }

  /**
   * Returns the live stack, so subclasses can read the full scope chain; changing it would
   * unbalance later pops.
   */
  protected List<Source> getCurrentSourcesStack() {
    return currentSources;
  }

  private void addToStack(Source s) {
    currentSources.add(s);
  }

  private void removeTopFromStack() {
    currentSources.remove(currentSources.size() - 1);
  }

}
