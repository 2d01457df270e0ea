/*
 * Visits sources like CloneSqlSourceVisitor but hands back the original SQL types, expressions,
 * table sources, operators, column definitions, table actions, constraints and identifiers instead
 * of copies. Because nodes are reused, a rewritten tree shares them with the input, so a node must
 * not appear in more than one place.
 */
package com._1c.dmf.internal.sourceframework.optimizers;

import com._1c.dmf.source.Source;
import com._1c.dmf.sourceframework.visitor.CloneSqlSourceVisitor;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlOperator;
import com._1c.dmf.sql.SqlType;
import com._1c.dmf.sql.TableSource;
import com._1c.dmf.sql.operators.AlterTableOperator;
import com._1c.dmf.sql.operators.ColumnDefinition;
import com._1c.dmf.sql.operators.CreateTableOperator;
import com._1c.dmf.sqlframework.visitor.CloneSqlVisitor;

/**
 * Class that similar to {@link CloneSqlSourceVisitor} but does not clone
 * sources and expressions, what means that they may not be used in
 * multiple places in source hierarchy.
 */
class NonCloningSqlSourceVisitor extends CloneSqlSourceVisitor {

  NonCloningSqlSourceVisitor() {
    // Each override returns its argument unchanged, replacing the copying step of the base
    // visitor.
    super(new CloneSqlVisitor() {
      @Override
      public SqlType visit(SqlType sqlType) {
        return sqlType;
      }

      @Override
      public SqlExpression visit(SqlExpression sqlExpression) {
        return sqlExpression;
      }

      @Override
      public TableSource visit(TableSource tableSource) {
        return tableSource;
      }

      @Override
      public SqlOperator visit(SqlOperator sqlOperator) {
        return sqlOperator;
      }

      @Override
      public ColumnDefinition visit(ColumnDefinition definition) {
        return definition;
      }

      @Override
      public AlterTableOperator.AlterTableAction visit(AlterTableOperator.AlterTableAction action) {
        return action;
      }

      @Override
      public CreateTableOperator.TableConstraint visit(CreateTableOperator.TableConstraint tableConstraint) {
        return tableConstraint;
      }

      @Override
      public SqlIdentifier visit(SqlIdentifier sqlIdentifier) {
        return sqlIdentifier;
      }
    });
  }

  @Override
  public Source visit(Source source) {
    // A SqlSourceWrapper is updated in place through applyVisitor, and the same instance is
    // returned instead of passing it to the base visitor.
    if (source instanceof SqlSourceWrapper) {
      ((SqlSourceWrapper) source).applyVisitor(this);
      return source;
    }
    return super.visit(source);
  }

}
