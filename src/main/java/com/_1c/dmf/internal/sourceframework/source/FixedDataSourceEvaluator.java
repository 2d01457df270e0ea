/*
 * Builds a FixedDataSourceEngine from the source's alias, columns and data rows, after normalizing
 * every BigDecimal value in those rows with BigDecimalUtil.
 */
package com._1c.dmf.internal.sourceframework.source;

import com._1c.dmf.internal.sourceframework.FixedDataSourceEngine;
import com._1c.dmf.internal.sourceframework.ISourceEngine;
import com._1c.dmf.internal.sourceframework.ISourceEvaluationContext;
import com._1c.dmf.internal.sourceframework.ISourceEvaluator;
import com._1c.dmf.source.FixedDataSource;
import com.e1c.g5rt.utils.common.BigDecimalUtil;
import com.google.common.collect.ImmutableList;

import java.math.BigDecimal;

public class FixedDataSourceEvaluator implements ISourceEvaluator<FixedDataSource> {
   @Override
   public ISourceEngine evaluate(FixedDataSource source, ISourceEvaluationContext context) {
      normalizeBigDecimal(source.getData());
      return new FixedDataSourceEngine(source.getAlias(), source.getColumns(), source.getData());
   }

   /**
    * Rewrites the element arrays in place: the list is immutable but its Object[] rows are not, so
    * the source's own data changes, and each later evaluation passes the same arrays through
    * normalize again.
    */
   private static void normalizeBigDecimal(ImmutableList<Object[]> data) {
      for (Object[] objects : data) {
         for (int i = 0; i < objects.length; i++) {
            if (objects[i] instanceof BigDecimal) {
               objects[i] = BigDecimalUtil.normalize((BigDecimal) objects[i]);
            }
         }
      }
   }

   @Override
   public Class<FixedDataSource> evaluableType() {
      return FixedDataSource.class;
   }
}
