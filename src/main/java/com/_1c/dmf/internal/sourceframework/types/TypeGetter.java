package com._1c.dmf.internal.sourceframework.types;

import com._1c.dmf.internal.sourceframework.ColumnWithType;
import com._1c.dmf.internal.sourceframework.SourceFrameworkModule;
import com._1c.dmf.internal.sourceframework.optimizers.SourceByAliasCollector;
import com._1c.dmf.source.ResultType.ResultClass;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceAggregateFunction;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com.e1c.annotations.Nullable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * utility class to get type of {@link SourceExpression} and so on
 * Method {@link #create} creates instance of {@link TypeGetter} for {@link Source}
 */
public final class TypeGetter {

	/**
	 * Caches are keyed by object identity, not equals, so structurally equal but distinct
	 * expressions are typed separately. Instances are not thread-safe.
	 */
	private final TypeGetterContext context;
	private final GetColumnsHelper columnsHelper;

	private final IdentityHashMap<SourceExpression, ResultClass> expressionsCache;
	private final IdentityHashMap<SourceAggregateFunction, ResultClass> aggregateCache;
	private final IdentityHashMap<Source, ImmutableList<ColumnWithType>> sourcesCache;

	/**
	 * create {@link TypeGetter} with the given context; instances are obtained through {@link #create}
	 *
	 * @param context - context with aliasToSource
	 */
	private TypeGetter(final TypeGetterContext context) {
		this.context = context;
		// The helper calls back into this object to type projection and group-by expressions.
		this.columnsHelper = new GetColumnsHelper(this);
		expressionsCache = Maps.newIdentityHashMap();
		aggregateCache = Maps.newIdentityHashMap();
		sourcesCache = Maps.newIdentityHashMap();
	}

	/**
	 * create new instance of  {@link TypeGetter} from {@link Source}
	 *
	 * @param source - {@link Source} to create {@link TypeGetter} for
	 * @return {@link TypeGetter} for source
	 */
	public static TypeGetter create(final Source source) {
		final Map<SourceIdentifier, Source> aliasToSource = SourceByAliasCollector.getAliasToSource(source);
		final TypeGetter typeGetter = new TypeGetter(new TypeGetterContext(aliasToSource));
		// Closes the cycle between context and getter. Until this assignment, the context's
		// typeGetter() returns null, so no getter can be called earlier.
		typeGetter.context.typeGetter = typeGetter;
		return typeGetter;
	}

	/**
	 * returns result class of passed sourceExpression
	 *
	 * @param sourceExpression - {@link SourceExpression}
	 * @return resultClass
	 */
	@Nullable
	public ResultClass getType(final SourceExpression sourceExpression) {
		final ResultClass fromCache = expressionsCache.get(sourceExpression);
		// A null result is stored but looks like a miss, so untyped expressions are recomputed on
		// every call.
		if (fromCache != null) {
			return fromCache;
		}
		final ResultClass newType = getTypeImpl(sourceExpression);
		expressionsCache.put(sourceExpression, newType);
		return newType;
	}

	/**
	 * returns result class of passed aggregateFunction
	 *
	 * @param aggregateFunction - {@link SourceAggregateFunction}
	 * @return result class
	 */
	@Nullable
	public ResultClass getType(final SourceAggregateFunction aggregateFunction) {
		final ResultClass fromCache = aggregateCache.get(aggregateFunction);
		// A null result is stored but looks like a miss, so untyped aggregates are recomputed on
		// every call.
		if (fromCache != null) {
			return fromCache;
		}
		final ResultClass newType = getTypeImpl(aggregateFunction);
		aggregateCache.put(aggregateFunction, newType);
		return newType;
	}

	/**
	 * returns list of all columns of passed source
	 *
	 * @param source - {@link Source} to get columns of
	 * @return list of sourceExpressions
	 */
	public List<ColumnSourceExpression> getColumns(final Source source) {
		// Returns a lazy view over the cached list, not a copy.
		return Lists.transform(getTypes(source), ColumnWithType::getColumn);
	}

	/**
	 * returns list of type(ResultClass) of all columns of passed source
	 *
	 * @param source - {@link Source} to get column types of
	 * @return list of type(ResultClass)
	 */
	public List<ColumnWithType> getTypes(final Source source) {
		final ImmutableList<ColumnWithType> fromCache = sourcesCache.get(source);
		if (fromCache != null) {
			return fromCache;
		}
		final ImmutableList<ColumnWithType> newType = getTypesImpl(source);
		sourcesCache.put(source, newType);
		return newType;
	}

	@Nullable
	private ResultClass getTypeImpl(final SourceExpression sourceExpression) {
		// Getters are looked up by the exact runtime class, so a subclass with no registration of
		// its own is not matched to its parent's getter.
		final IExpressionTypeGetter<?> expressionTypeGetters = SourceFrameworkModule.getExpressionTypeGetters().get(sourceExpression.getClass());
		return getTypeImpl(expressionTypeGetters, sourceExpression);
	}

	@Nullable
	private ResultClass getTypeImpl(final SourceAggregateFunction aggregateFunction) {
		// Getters are looked up by the exact runtime class, so a subclass with no registration of
		// its own is not matched to its parent's getter.
		final IAggregateTypeGetter<?> aggregateTypeGetters = SourceFrameworkModule.getAggregateTypeGetters().get(aggregateFunction.getClass());
		return getTypeImpl(aggregateTypeGetters, aggregateFunction);
	}

	private ImmutableList<ColumnWithType> getTypesImpl(final Source source) {
		return columnsHelper.getColumns(source);
	}

	private <T extends SourceExpression> ResultClass getTypeImpl(
			final IExpressionTypeGetter<T> sourceExpressionTypeGetters,
			final SourceExpression sourceExpression) {
		// The cast narrows the expression to the getter's type parameter, so a getter registered
		// under the wrong class fails with ClassCastException.
		return sourceExpressionTypeGetters.getType(context, sourceExpressionTypeGetters.evaluableType().cast(sourceExpression));
	}

	private <T extends SourceAggregateFunction> ResultClass getTypeImpl(
			final IAggregateTypeGetter<T> aggregateFunctionTypeGetter,
			final SourceAggregateFunction aggregateFunction) {
		return aggregateFunctionTypeGetter.getType(context, aggregateFunctionTypeGetter.evaluableType().cast(aggregateFunction));
	}

	private static final class TypeGetterContext implements ITypeGetterContext {

		private final Map<SourceIdentifier, Source> aliasToSource;
		/**
		 * Not final because it can only be set after the owning TypeGetter exists; create assigns
		 * it once.
		 */
		private TypeGetter typeGetter;

		public TypeGetterContext(final Map<SourceIdentifier, Source> aliasToSource) {
			this.aliasToSource = aliasToSource;
		}

		@Override
		public Map<SourceIdentifier, Source> getAliasToSource() {
			return aliasToSource;
		}

		@Override
		public TypeGetter typeGetter() {
			return typeGetter;
		}

	}

}
