package com._1c.dmf.internal.sourceframework.optimizers;

import com._1c.dmf.source.AliasedSource;
import com._1c.dmf.source.RowNumeratorSource;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceException;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.expression.BooleanSourceExpression;
import com._1c.dmf.source.expression.ExistsSourceExpression;
import com._1c.dmf.source.expression.InSubSourceSourceExpression;
import com._1c.dmf.source.expression.NotExistsSourceExpression;
import com._1c.dmf.source.expression.ScalarSourceExpression;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

/**
 * Собирает map alias -> source. В случае конфликтов одна и тот же алиас на разные элементы
 * - падает с ошибкой com._1c.dmf.source.SourceException, или
 * - если saveConflicts, то записывает в getConflictingAliases()
 */
public class SourceByAliasCollector extends VoidSourceAggregator {

	private final boolean onlyVisible;
	private final boolean saveConflicts;
	private final Map<SourceIdentifier, Source> aliasToSource;
	private final Set<SourceIdentifier> conflictingAliases;

	public SourceByAliasCollector() {
		this(false);
	}

	public SourceByAliasCollector(boolean onlyVisible) {
		this(onlyVisible, false);
	}

	public SourceByAliasCollector(boolean onlyVisible, boolean saveConflicts) {
		// In onlyVisible mode, conflicts cannot be saved; the two flags are mutually exclusive.
		Preconditions.checkArgument(!onlyVisible || !saveConflicts,
				"Can't save conflicts for only visible sources");
		this.onlyVisible = onlyVisible;
		this.saveConflicts = saveConflicts;
		this.aliasToSource = Maps.newHashMap();
		this.conflictingAliases = Sets.newHashSet();
	}

	public static Map<SourceIdentifier, Source> getAliasToSource(Source source) {
		SourceByAliasCollector sourceByAliasCollector = new SourceByAliasCollector();
		sourceByAliasCollector.visit(source);
		return sourceByAliasCollector.getAliasToSource();
	}

	@Override
	public Void visit(Source source) {
		if (source instanceof AliasedSource) {
			SourceIdentifier alias = ((AliasedSource)source).getAlias();

			Source oldSource;
			// An alias seen again on a different source is an error unless saveConflicts is set; in
			// that case the later source replaces the earlier one in the map and the alias is
			// recorded as a conflict.
			if ((oldSource = aliasToSource.get(alias)) != null && oldSource != source) {
				if (!saveConflicts) {
					throw new SourceException(String.format("Alias %s ambiguous: %s and %s",
							alias, oldSource, source));
				} else {
					conflictingAliases.add(alias);
				}
			}

			aliasToSource.put(alias, source);

			// в режиме onlyVisible внутрь именованных источников не спускаемся, кроме RowNumeratorSource
			if (onlyVisible && !(source instanceof RowNumeratorSource)) {
				return null;
			}
		}


		return super.visit(source);
	}

	@Override
	public Void visit(SourceExpression expression) {
		// Expressions that are already SQL markers are not entered, so aliases inside them are not
		// collected.
		if (expression instanceof ISqlExpressionMarker) {
			return null;
		}

		// In onlyVisible mode, scalar subqueries and IN/EXISTS subqueries are skipped, because
		// their aliases are not visible outside.
		if (onlyVisible && (expression instanceof ScalarSourceExpression)) {
			return null;
		}

		return super.visit(expression);
	}

	@Override
	public Void visit(BooleanSourceExpression expression) {
		if (expression instanceof ISqlExpressionMarker) {
			return null;
		}

		if (onlyVisible && ((expression instanceof InSubSourceSourceExpression)
				|| (expression instanceof ExistsSourceExpression)
				|| (expression instanceof NotExistsSourceExpression))) {
			return null;
		}

		return super.visit(expression);
	}

	public Map<SourceIdentifier, Source> getAliasToSource() {
		return aliasToSource;
	}

	public Set<SourceIdentifier> getConflictingAliases() {
		return conflictingAliases;
	}
}
