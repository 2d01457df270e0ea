/*
 * Resolves the result class of a column reference by looking up the source named by the column's
 * alias in the context, then picking that column's type from the typed columns the context reports
 * for the source.
 */
package com._1c.dmf.internal.sourceframework.types.expressions;

import com._1c.dmf.internal.sourceframework.ColumnWithType;
import com._1c.dmf.internal.sourceframework.types.IExpressionTypeGetter;
import com._1c.dmf.internal.sourceframework.types.ITypeGetterContext;
import com._1c.dmf.source.ResultType.ResultClass;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com.google.common.base.Preconditions;

import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

final public class ColumnTypeGetter implements IExpressionTypeGetter<ColumnSourceExpression> {
    @Override
    public ResultClass getType(ITypeGetterContext context, ColumnSourceExpression expression) {
        Source source = context.getAliasToSource().get(expression.getSourceAlias());
        // An EmptySource has no alias, so its columns are not found here; they have no known type.
        if (source == null) {
            return null;
        }
        // The context pairs each column of the source with its type. Entries are matched to the
        // expression by equals, and distinct drops entries that compare equal.
        List<ColumnWithType> types = context.getTypes(source);
        List<ResultClass> columnClasses = StreamSupport.stream(types).filter(value -> value.getColumn().equals(expression)).distinct().map(ColumnWithType::getType).collect(Collectors.toList());
        // Exactly one distinct type must remain. A column that is absent, or that is listed with
        // two different types, fails with IllegalStateException.
        Preconditions.checkState(columnClasses.size()==1);
        return columnClasses.get(0);
    }

    @Override
    public Class<ColumnSourceExpression> evaluableType() {
        return ColumnSourceExpression.class;
    }
}
