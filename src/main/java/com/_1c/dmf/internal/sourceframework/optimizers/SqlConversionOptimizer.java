/*
 * Pushes SQL into SQL sources. Fixed sources are first turned into SQL sources using one common
 * SQL source id found across the tree. Four visitors then run in a fixed order, round after round,
 * until a round leaves the tree equal to its input. The remaining SQL sources are then turned back
 * into fixed ones, based on the sources removed by the first conversion. Visitors that implement
 * IAliasToSourceDependent share one alias-to-wrapper map, which is emptied at the start of each
 * round.
 */
package com._1c.dmf.internal.sourceframework.optimizers;

import com._1c.dmf.internal.sourceframework.ISourceBaseContext;
import com._1c.dmf.source.ProjectionSource;
import com._1c.dmf.source.SimpleGroupBySource;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.Sources;
import com._1c.dmf.sourceframework.visitor.AbstractSourceVisitor;
import com._1c.dmf.sourceframework.visitor.CloneSqlSourceVisitor;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

/**
 * Проталкивает sql в sql источники.
 */
public class SqlConversionOptimizer implements ISourceOptimizer {
	private final ISourceBaseContext context;
	/**
	 * Built once in the constructor and reused, in this order, by every optimizeSource call.
	 */
	private List<NonCloningSqlSourceVisitor> visitors;

	public SqlConversionOptimizer(ISourceBaseContext context) {
		Preconditions.checkNotNull(context, "context must not be null");
		this.context = context;
		SqlConversionOptimizeVisitor sqlConversionOptimizeVisitor = new SqlConversionOptimizeVisitor(context);

		SimpleSqlOptimizeVisitor simpleSqlOptimizeVisitor = new SimpleSqlOptimizeVisitor(context, null);
		// The order is significant: wrapping comes before conversion, and markers are turned back
		// into columns last in each round.
		this.visitors = Lists.newArrayList(
				new WrapSqlSourcesVisitor(context),
				sqlConversionOptimizeVisitor,
				simpleSqlOptimizeVisitor,
				new MarkerToColumnVisitor()
		);
	}

	@Override
	public Source optimizeSource(Source source) {
		FindCommonSqlSourceIdVisitor findCommonSqlSourceIdVisitor = new FindCommonSqlSourceIdVisitor();
		// The common id must be known before any fixed source is converted.
		findCommonSqlSourceIdVisitor.visit(source);

		FixedToSqlSourceVisitor.MultiSourceFixedToSqlSourceVisitor multiSourceFixedToSqlSourceVisitor =
				new FixedToSqlSourceVisitor.MultiSourceFixedToSqlSourceVisitor(
						context, findCommonSqlSourceIdVisitor.getCommonSqlSourceId());
		source = multiSourceFixedToSqlSourceVisitor.visit(source);

		Source oldSource;
		Map<SourceIdentifier, SqlSourceWrapper> aliasToSource = Maps.newHashMap();

		// применяем все визиторы, пока источник не перестанет меняться
		do {
			oldSource = source;
			// Clearing keeps entries recorded for the previous round's tree out of the next round.
			aliasToSource.clear();
			for (NonCloningSqlSourceVisitor visitor : visitors) {
				if (visitor instanceof IAliasToSourceDependent) {
					((IAliasToSourceDependent)visitor).setAliasToSource(aliasToSource);
				}
				source = visitor.visit(source);
			}
		} while (!oldSource.equals(source));

		// оставшиеся sql-источники превращаем обратно в fixed-источники
		SqlToFixedSourceVisitor sqlToFixedSourceVisitor =
				new SqlToFixedSourceVisitor(
						SqlToFixedSourceVisitor.computeRemovedSources(multiSourceFixedToSqlSourceVisitor.getRemovedSources())
				);
		source = sqlToFixedSourceVisitor.visit(source);

		return source;
	}

	private static class SqlConversionOptimizeVisitor extends NonCloningSqlSourceVisitor implements IAliasToSourceDependent {
		private final ISourceBaseContext context;
		private Map<SourceIdentifier, SqlSourceWrapper> aliasToSource;

		private SqlConversionOptimizeVisitor(ISourceBaseContext context) {
			Preconditions.checkNotNull(context, "context must not be null");
			this.context = context;
		}

		@Override
		protected Source visitProjectionSource(
				SourceIdentifier alias, Source visitedSource,
				AbstractSourceVisitor.VisitedOrderedColumns<SourceExpression> columns) {
			// The projection is held in a mutable wrapper so each step below can replace both its
			// source and its column expressions.
			ProjectionSourceWrapper wrapper = new ProjectionSourceWrapper(alias, visitedSource, columns.getColumnNames(), columns.getVisitedColumnExpressions());

			// Columns are marked before aliases are collected; the collector skips marker
			// expressions.
			ColumnToMarkerVisitor markVisitor = new ColumnToMarkerVisitor(wrapper.getSource(), context, aliasToSource, null);
			wrapper.apply(markVisitor);

			// The default collector enters every source and throws when one alias names two
			// different sources.
			SourceByAliasCollector sourceByAliasCollector = new SourceByAliasCollector();
			wrapper.apply(sourceByAliasCollector);

			// Only grouped sources are kept, keyed by alias, for the aggregation conversion.
			Map<SourceIdentifier, SimpleGroupBySource> groupBySources = StreamSupport.stream(
					sourceByAliasCollector.getAliasToSource().entrySet())
					.filter(entry -> entry.getValue() instanceof SimpleGroupBySource)
					.collect(Collectors.toMap(
							Map.Entry::getKey, entry -> (SimpleGroupBySource)entry.getValue()));

			ConvertAggregationVisitor convertAggregationVisitor = new ConvertAggregationVisitor(wrapper.getSource(), context, aliasToSource, groupBySources);
			wrapper.apply(convertAggregationVisitor);

			JoinOptimizeVisitor joinOptimizeVisitor = new JoinOptimizeVisitor(context, aliasToSource);
			wrapper.apply(joinOptimizeVisitor);

			// Rebuilds the projection with its original alias and column names and the rewritten
			// expressions.
			return wrapper.toProjectionSource();
		}

		@Override
		public void setAliasToSource(Map<SourceIdentifier, SqlSourceWrapper> aliasToSource) {
			this.aliasToSource = aliasToSource;
		}
	}

	private static final class ProjectionSourceWrapper {
		private final SourceIdentifier alias;
		private Source source;
		private final ImmutableList<SourceIdentifier> columnNames;
		/**
		 * Replaced as a whole each time a cloning visitor is applied.
		 */
		private List<SourceExpression> columnExpressions;

		private ProjectionSourceWrapper(
				SourceIdentifier alias, Source source,
				ImmutableList<SourceIdentifier> columnNames, List<SourceExpression> columnExpressions) {
			Preconditions.checkNotNull(alias, "alias must not be null");
			Preconditions.checkNotNull(source, "source must not be null");
			Preconditions.checkNotNull(columnNames, "columnNames must not be null");
			Preconditions.checkNotNull(columnExpressions, "columnExpressions must not be null");
			this.alias = alias;
			this.source = source;
			this.columnNames = columnNames;
			this.columnExpressions = columnExpressions;
		}

		public Source getSource() {
			return source;
		}

		/**
		 * The source is rewritten first, then each column expression, and both results replace the
		 * stored values.
		 */
		public void apply(CloneSqlSourceVisitor visitor) {
			source = visitor.visit(source);
			columnExpressions = StreamSupport.stream(columnExpressions)
					.map(visitor::visit)
					.collect(Collectors.toList());
		}

		/**
		 * Walks the source and each column expression without changing them; results build up
		 * inside the aggregator.
		 */
		public void apply(VoidSourceAggregator aggregator) {
			aggregator.visit(source);
			StreamSupport.stream(columnExpressions)
					.forEach(aggregator::visit);
		}

		public ProjectionSource toProjectionSource() {
			return Sources.projectionSource(alias, source,
					Sources.orderedColumns(columnNames, columnExpressions));
		}
	}
}
