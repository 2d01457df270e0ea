/*
 * Rewrites a source tree in two passes. The first visitor walks the tree and records, for each
 * precursor alias, the column-and-class pairs referenced through precursor column expressions, and
 * notes whether any precursor occurs at all; if none does, the tree is returned unchanged.
 * Otherwise the second visitor replaces each precursor with a concrete source built from the
 * columns collected for its alias. It also rewrites each precursor column expression into a plain
 * column reference, using the same type-suffixed name that the created sources use. The second
 * pass reads the map built by the first, so the collecting pass must finish before the rewriting
 * pass starts.
 */
package com._1c.dmf.internal.sourceframework.optimizers;

import com._1c.dmf.source.ColumnNameAndClass;
import com._1c.dmf.source.NitriteSource;
import com._1c.dmf.source.NoSqlFixedSource;
import com._1c.dmf.source.NoSqlSourcePrecursor;
import com._1c.dmf.source.OrderedColumns;
import com._1c.dmf.source.ResultType;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceException;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.Sources;
import com._1c.dmf.source.XodusSource;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com._1c.dmf.source.expression.SourceExpressions;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import java8.util.Maps;
import java8.util.stream.StreamSupport;

/**
 * Replaces {@link NoSqlSourcePrecursor} with a real NoSql source which returns only the columns used through the
 * precursor. The filter and order of {@link XodusSource} and {@link NitriteSource} are passed to the created source.
 * A {@link NoSqlFixedSource fixed NoSql source} is replaced with a fixed data source or an empty source.
 */
public class CreateNoSqlSourceOptimizer implements ISourceOptimizer {

	@Override
	public Source optimizeSource(Source source) {
		// The collecting pass must run over the whole tree first, because the rewriting pass needs
		// every column used for an alias before it can build that alias's source.
		CollectUsedColumnsVisitor collectUsedColumnsVisitor = new CollectUsedColumnsVisitor();
		collectUsedColumnsVisitor.visit(source);
		if (!collectUsedColumnsVisitor.hasNoSqlSourcePrecursor()) {
			return source;
		}
		// The map is handed over as is, so every precursor alias sees all columns referenced
		// anywhere in the tree.
		return new CreateNoSqlSourceVisitor(collectUsedColumnsVisitor.getColumnsByAlias()).visit(source);
	}

	/**
	 * Collects nothing but side effects: the precursor flag and the alias-to-columns map that the
	 * rewriting pass consumes.
	 */
	private static class CollectUsedColumnsVisitor extends VoidSourceAggregator {

		/**
		 * A set per alias removes repeated references to the same column and class, while the same
		 * column name with two classes stays as two entries.
		 */
		private final Map<SourceIdentifier, Set<ColumnNameAndClass>> columnsByAlias =
				com.google.common.collect.Maps.newHashMap();
		private boolean hasNoSqlSourcePrecursor = false;

		@Override
		public Void visit(Source source) {
			// The precursor is only flagged, and the visitor does not descend into it; its columns
			// are gathered from the column expressions met in the rest of the tree.
			if (source instanceof NoSqlSourcePrecursor) {
				this.hasNoSqlSourcePrecursor = true;
				return null;
			}
			return super.visit(source);
		}

		public Map<SourceIdentifier, Set<ColumnNameAndClass>> getColumnsByAlias() {
			return columnsByAlias;
		}

		public boolean hasNoSqlSourcePrecursor() {
			return hasNoSqlSourcePrecursor;
		}

		@Override
		protected Void visitNoSqlColumnPrecursorSourceExpression(SourceIdentifier sourcePrecursorAlias,
				ColumnNameAndClass columnNameAndClass) {
			// The set for an alias is created on first reference, so an alias with no referenced
			// columns never gets a key.
			Maps.computeIfAbsent(columnsByAlias, sourcePrecursorAlias, alias -> Sets.newHashSet())
					.add(columnNameAndClass);
			return null;
		}
	}

	private static class CreateNoSqlSourceVisitor extends NonCloningSqlSourceVisitor {
		private final Map<SourceIdentifier, Set<ColumnNameAndClass>> columnsByAlias;

		/**
		 * Takes the map filled by the collecting pass and rejects null.
		 */
		private CreateNoSqlSourceVisitor(
				Map<SourceIdentifier, Set<ColumnNameAndClass>> columnsByAlias) {
			Preconditions.checkNotNull(columnsByAlias, "columnsByAlias must not be null");
			this.columnsByAlias = columnsByAlias;
		}

		@Override
		public Source visit(Source source) {
			// Dispatches on the wrapped source type; any type other than the three handled below
			// raises SourceException.
			if (source instanceof NoSqlSourcePrecursor) {
				NoSqlSourcePrecursor noSqlSourcePrecursor = (NoSqlSourcePrecursor) source;
				if (noSqlSourcePrecursor.getSource() instanceof XodusSource) {
					return createNoSqlSource(noSqlSourcePrecursor.getAlias(),
							(XodusSource) noSqlSourcePrecursor.getSource());
				}
				if (noSqlSourcePrecursor.getSource() instanceof NitriteSource) {
					return createNoSqlSource(noSqlSourcePrecursor.getAlias(),
							(NitriteSource) noSqlSourcePrecursor.getSource());
				}
				if (noSqlSourcePrecursor.getSource() instanceof NoSqlFixedSource) {
					return createNoSqlSource(noSqlSourcePrecursor.getAlias(),
							(NoSqlFixedSource) noSqlSourcePrecursor.getSource());
				}
				throw new SourceException(String.format("Can't convert NoSqlSourcePrecursor of %s",
						noSqlSourcePrecursor.getSource().getClass()));
			}
			return super.visit(source);
		}

		/**
		 * Names and columns are added in one loop, so index i of both lists refers to the same
		 * column; an empty collection gives an ordered-columns value with no entries.
		 */
		private static OrderedColumns<ColumnNameAndClass> getColumns(Collection<ColumnNameAndClass> usedColumns) {
			ImmutableList.Builder<SourceIdentifier> namesBuilder =
					ImmutableList.builderWithExpectedSize(usedColumns.size());
			ImmutableList.Builder<ColumnNameAndClass> columnsBuilder =
					ImmutableList.builderWithExpectedSize(usedColumns.size());
			for (ColumnNameAndClass columnNameAndClass : usedColumns) {
				namesBuilder.add(getColumnName(columnNameAndClass));
				columnsBuilder.add(columnNameAndClass);
			}
			return Sources.orderedColumns(namesBuilder.build(), columnsBuilder.build());
		}

		private Source createNoSqlSource(SourceIdentifier alias, XodusSource source) {
			// An alias whose columns were never referenced falls back to an empty set, giving a
			// source that returns no columns; the store id, filter and order are carried over from
			// the wrapped source.
			return Sources.xodusSource(
					alias,
					source.getNoSqlStoreId(),
					getColumns(Maps.getOrDefault(columnsByAlias, alias, Collections.emptySet())),
					source.getFilter(),
					source.getOrder()
			);
		}

		/**
		 * Same construction as for the Xodus source, with the same empty-set fallback and the
		 * filter and order copied over.
		 */
		private Source createNoSqlSource(SourceIdentifier alias, NitriteSource source) {
			return Sources.nitriteSource(
					alias,
					source.getNoSqlStoreId(),
					getColumns(Maps.getOrDefault(columnsByAlias, alias, Collections.emptySet())),
					source.getFilter(),
					source.getOrder()
			);
		}

		private Source createNoSqlSource(SourceIdentifier alias, NoSqlFixedSource source) {
			// The set is copied into a list so that index i ties each row value to its column name
			// in both loops below.
			List<ColumnNameAndClass> usedColumns = Lists.newArrayList(
					Maps.getOrDefault(columnsByAlias, alias, Collections.emptySet()));
			// With no documents, the result is an empty source described by column expressions for
			// the used columns under this alias.
			if (source.getDocuments().isEmpty()) {
				ImmutableList.Builder<ColumnSourceExpression> columnsBuilder =
						ImmutableList.builderWithExpectedSize(usedColumns.size());
				StreamSupport.stream(usedColumns)
						.map(CreateNoSqlSourceVisitor::getColumnName)
						.map(name -> SourceExpressions.column(alias, name))
						.forEach(columnsBuilder::add);
				return Sources.emptySource(columnsBuilder.build());
			}
			// With documents but no used columns, the row count is kept through a single
			// placeholder column of nulls; for example, 3 documents give 3 rows of {null}.
			if (usedColumns.isEmpty()) {
				return Sources.fixedDataSource(
						alias,
						Sources.columns("unused"),
						Collections.nCopies(source.getDocuments().size(), new Object[]{null}));
			}

			ImmutableList.Builder<Object[]> dataBuilder =
					ImmutableList.builderWithExpectedSize(source.getDocuments().size());
			for (NoSqlFixedSource.Document document : source.getDocuments()) {
				Object[] newRow = new Object[usedColumns.size()];
				// Values are looked up by the raw column name but are stored under the
				// type-suffixed name produced by getColumnName.
				for (int i = 0; i < usedColumns.size(); i++) {
					Object value = document.getValues().get(usedColumns.get(i).getColumnName());
					// Values that do not match the column class are replaced with null to prevent a later
					// ClassCastException.
					if (usedColumns.get(i).getColumnClass().isInstance(value)) {
						newRow[i] = value;
					} else {
						newRow[i] = null;
					}
				}
				dataBuilder.add(newRow);
			}
			ImmutableList.Builder<SourceIdentifier> columnsBuilder =
					ImmutableList.builderWithExpectedSize(usedColumns.size());
			// Names are built from the same list in the same order as the row values, keeping each
			// name at the index of its values.
			StreamSupport.stream(usedColumns)
					.map(CreateNoSqlSourceVisitor::getColumnName)
					.forEach(columnsBuilder::add);
			return Sources.fixedDataSource(alias, columnsBuilder.build(), dataBuilder.build());
		}

		@Override
		protected SourceExpression visitNoSqlColumnPrecursorSourceExpression(SourceIdentifier sourcePrecursorAlias,
				ColumnNameAndClass columnNameAndClass) {
			// Produces the same suffixed name that the created source uses, so the rewritten
			// reference matches a column of that source.
			return SourceExpressions.column(sourcePrecursorAlias, getColumnName(columnNameAndClass));
		}

		/**
		 * For example, column x referenced as two different classes yields two distinct
		 * identifiers, each with its own result-class suffix.
		 */
		private static SourceIdentifier getColumnName(ColumnNameAndClass columnNameAndClass) {
			// We append result type class so that multiple columns with same name but with different
			// type do not clash
			return SourceIdentifier.sourceName(columnNameAndClass.getColumnName()
					+ ResultType.resultClassFromType(columnNameAndClass.getColumnClass()).toString());
		}
	}
}
