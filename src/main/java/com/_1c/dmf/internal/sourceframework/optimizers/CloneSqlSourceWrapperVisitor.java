/*
 * Replaces every SqlSourceWrapper met in a query with a clone and re-points column markers at the
 * matching marker of that clone. Clones are cached per alias, so a wrapper reached twice yields
 * one clone. Each new clone is also written into the caller's aliasToSource map, which this
 * visitor mutates. The visitor passes itself to createClone, so sources nested inside a wrapper
 * are cloned through the same cache.
 */
package com._1c.dmf.internal.sourceframework.optimizers;

import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.expression.BooleanSourceExpression;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com._1c.dmf.source.expression.SourceExpressions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Выполняет клонирование SqlSourceWrapper для всех встреченных источников внутри запроса
 */
public final class CloneSqlSourceWrapperVisitor extends NonCloningSqlSourceVisitor {

	private final Map<SourceIdentifier, SqlSourceWrapper> aliasToSource;
	/**
	 * Clones made by this visitor instance, keyed by alias, kept for the whole traversal.
	 */
	private final Map<SourceIdentifier, SqlSourceWrapper> createdSources;

	public CloneSqlSourceWrapperVisitor(Map<SourceIdentifier, SqlSourceWrapper> aliasToSource) {
		Preconditions.checkNotNull(aliasToSource, "aliasToSource must not be null");
		this.aliasToSource = aliasToSource;
		this.createdSources = Maps.newHashMap();
	}

	@Override
	public Source visit(Source source) {
		if (source instanceof SqlSourceWrapper) {
			return getClone((SqlSourceWrapper) source);
		}

		return super.visit(source);
	}

	@Override
	public SourceExpression visit(SourceExpression expression) {
		// Column markers are re-pointed at the clone, while detached markers are kept as they are
		// and not descended into.
		if (expression instanceof ISqlColumnMarker) {
			return getColumnMarker((ISqlColumnMarker) expression);
		}
		if (expression instanceof ISqlDetachedExpressionMarker) {
			return expression;
		}
		return super.visit(expression);
	}

	@Override
	public BooleanSourceExpression visit(BooleanSourceExpression expression) {
		if (expression instanceof ISqlColumnMarker) {
			// The replacement marker comes back as a plain expression, so it is cast to boolean to
			// satisfy the return type.
			return SourceExpressions.castToBool(getColumnMarker((ISqlColumnMarker) expression));
		}
		if (expression instanceof ISqlDetachedExpressionMarker) {
			return expression;
		}
		return super.visit(expression);
	}

	private SourceExpression getColumnMarker(ISqlColumnMarker columnMarker) {
		if (columnMarker.getSourceExpression() == columnMarker) { // заменяем маркеры только для корневых полей
			// The column name is read from the original wrapper before cloning, then used to fetch
			// the same column's marker on the clone.
			ColumnSourceExpression columnExpression = columnMarker.getSqlSource().getColumnExpression(columnMarker);
			SqlSourceWrapper clone = getClone(columnMarker.getSqlSource());
			return clone.getColumnMarker(columnExpression.getColumnName());
		}
		return visit(columnMarker.getSourceExpression());
	}

	private SqlSourceWrapper getClone(SqlSourceWrapper source) {
		SqlSourceWrapper result = createdSources.get(source.getAlias());
		if (result != null) {
			return result;
		}
		// The cache is looked up by the original's alias, while the clone is stored under its own
		// alias; checkState fails if that alias was already registered during this traversal.
		final SqlSourceWrapper clone = source.createClone(this);
		aliasToSource.put(clone.getAlias(), clone);
		Preconditions.checkState(createdSources.put(clone.getAlias(), clone) == null,
				"Double clone creation for \"%s\"", clone.getAlias());
		return clone;
	}
}
