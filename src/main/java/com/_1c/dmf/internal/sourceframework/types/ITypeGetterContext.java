/*
 * Gives expression and aggregate type getters a way back into the owning TypeGetter. The default
 * methods forward every type and column lookup to typeGetter(), so nested lookups share its
 * caches. Implementations supply only the alias map and the getter.
 */
package com._1c.dmf.internal.sourceframework.types;

import com._1c.dmf.internal.sourceframework.ColumnWithType;
import com._1c.dmf.source.ResultType;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceAggregateFunction;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.SourceIdentifier;
import com.e1c.annotations.Nullable;

import java.util.List;
import java.util.Map;

/**
 * context API for use in {@link IExpressionTypeGetter}
 */
public interface ITypeGetterContext {

	@Nullable
	default ResultType.ResultClass getType(SourceExpression expression) {
		return typeGetter().getType(expression);
	}

	@Nullable
	default ResultType.ResultClass getType(SourceAggregateFunction aggregateFunction) {
		return typeGetter().getType(aggregateFunction);
	}

	/**
	 * Maps each alias in the source tree to its source, so getters can resolve which source a
	 * qualified column belongs to.
	 */
	Map<SourceIdentifier, Source> getAliasToSource();

	default List<ColumnWithType> getTypes(Source source) {
		return typeGetter().getTypes(source);
	}

	/**
	 * Every default method dereferences this, so it must be set before any lookup runs.
	 */
	TypeGetter typeGetter();

}
