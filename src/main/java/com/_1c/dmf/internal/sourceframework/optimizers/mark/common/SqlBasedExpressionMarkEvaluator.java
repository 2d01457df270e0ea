/*
 * Shared base for the mark evaluators here: each subclass passes in the SQL expression class it
 * builds, and the supported database types are read from that class's SupportedDatabases
 * annotation.
 */
package com._1c.dmf.internal.sourceframework.optimizers.mark.common;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.internal.sourceframework.optimizers.IExpressionMarkEvaluator;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SupportedDatabases;

import java8.util.J8Arrays;
import java8.util.stream.Stream;

abstract class SqlBasedExpressionMarkEvaluator<SE extends SourceExpression>
  implements IExpressionMarkEvaluator<SE> {

  private final Class<? extends SqlExpression> usedSqlExpression;

  protected SqlBasedExpressionMarkEvaluator(Class<? extends SqlExpression> usedSqlExpression) {
    this.usedSqlExpression = usedSqlExpression;
  }

  @Override
  public Stream<DatabaseType> supportedDbTypes() {
    return J8Arrays.stream(this.usedSqlExpression.getAnnotation(SupportedDatabases.class).value());
  }
}
