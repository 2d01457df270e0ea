/*
 * Computes the ordered output columns of a source tree, each paired with a result class that is
 * null when unknown. The public getColumns seeds an immutable builder, and the instance addColumns
 * dispatches on the concrete source kind. Wrapping sources recurse into their inner source, and
 * joins append left then right. Leaf and projecting sources turn column names plus classes or
 * expressions into column expressions qualified by their own alias. Expression types come from the
 * shared TypeGetter, which also owns this helper.
 */
package com._1c.dmf.internal.sourceframework.types;

import com._1c.dmf.internal.sourceframework.ColumnWithType;
import com._1c.dmf.source.ColumnNameAndClass;
import com._1c.dmf.source.CustomSource;
import com._1c.dmf.source.DistinctSource;
import com._1c.dmf.source.DualSource;
import com._1c.dmf.source.EmptySource;
import com._1c.dmf.source.FilteredSource;
import com._1c.dmf.source.FixedDataSource;
import com._1c.dmf.source.JoinedSources;
import com._1c.dmf.source.LimitedSource;
import com._1c.dmf.source.NitriteSource;
import com._1c.dmf.source.OrderedSource;
import com._1c.dmf.source.ProjectionSource;
import com._1c.dmf.source.ResultType;
import com._1c.dmf.source.RowNumeratorSource;
import com._1c.dmf.source.SimpleGroupBySource;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceException;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.SourceWithOffset;
import com._1c.dmf.source.SqlSource;
import com._1c.dmf.source.TableSource;
import com._1c.dmf.source.TemporaryTableSource;
import com._1c.dmf.source.UnionSource;
import com._1c.dmf.source.XodusSource;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com._1c.dmf.source.expression.SourceExpressions;
import com._1c.dmf.sql.SqlIdentifier;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableList.Builder;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import java8.util.stream.Collectors;
import java8.util.stream.IntStreams;
import java8.util.stream.StreamSupport;

final class GetColumnsHelper {

	/**
	 * Used for projection and group-by expressions, so those lookups go through the TypeGetter's
	 * expression cache.
	 */
	private final TypeGetter typeGetter;

	GetColumnsHelper(final TypeGetter typeGetter) {
		Preconditions.checkNotNull(typeGetter, "typeGetter must not be null");
		this.typeGetter = typeGetter;
	}

	/**
	 * Keeps no cache of its own, and union branches reach this method directly, so each branch is
	 * computed again rather than read from the TypeGetter's source cache.
	 */
	public ImmutableList<ColumnWithType> getColumns(final Source source) {
		final Builder<ColumnWithType> builder = ImmutableList.builder();
		addColumns(builder, source);
		return builder.build();
	}

	/**
	 * The first matching instanceof branch wins. Columns are appended in tree order, so the
	 * resulting list order matches the source's column order.
	 */
	private void addColumns(final ImmutableList.Builder<ColumnWithType> result, final Source source) {
		if (source instanceof CustomSource) {
			final CustomSource src = (CustomSource) source;
			addColumns(result, src.getColumns().getColumnNames(), src.getColumns().getColumnExpressions(), src.getAlias());
		} else if (source instanceof DistinctSource) {
			// Distinct, filtered, limited, ordered and offset sources expose exactly their inner
			// source's columns.
			addColumns(result, ((DistinctSource) source).getSource());
		} else if (source instanceof DualSource) {
			// nothing
		} else if (source instanceof EmptySource) {
			final EmptySource src = (EmptySource) source;
			// Columns are taken as given and are not re-qualified by alias. Each must be a
			// ColumnSourceExpression or the cast fails, and the type is null because the source
			// carries no values to inspect.
			result.addAll(StreamSupport.stream(src.getColumns()).map(e -> new ColumnWithType((ColumnSourceExpression) e, null)).iterator());
		} else if (source instanceof FilteredSource) {
			addColumns(result, ((FilteredSource) source).getSource());
		} else if (source instanceof FixedDataSource) {
			final FixedDataSource src = (FixedDataSource) source;
			final List<SourceIdentifier> columns = src.getColumns();
			// For each column index i, collects the distinct runtime classes of the non-null
			// values at position i across all rows. For example, a column holding "a", null and
			// "b" yields {String}, which becomes that column's result class.
			addColumnsResultClass(result, columns.iterator(), IntStreams.range(0, src.getColumns().size())
					.mapToObj(i -> StreamSupport.stream(src.getData())
							.map(e -> e[i])
							.filter(Objects::nonNull)
							.map(Object::getClass)
							.collect(Collectors.toSet()))
					.<ResultType.ResultClass>map(classes -> {
						// No rows, or only nulls at this position, leaves the column untyped.
						if (classes.isEmpty()) {
							return null;
						} else if (classes.size() > 1) {
							// Mixed classes in one column, such as Integer and Long, are rejected.
							throw new IllegalStateException();
						} else {
							return ResultType.resultClassFromType(classes.iterator().next());
						}
					})
					.iterator(), src.getAlias());
		} else if (source instanceof JoinedSources) {
			final JoinedSources src = (JoinedSources) source;
			// Left before right, so the combined list follows the join order.
			addColumns(result, src.getLeft());
			addColumns(result, src.getRight());
		} else if (source instanceof LimitedSource) {
			addColumns(result, ((LimitedSource) source).getSource());
		} else if (source instanceof NitriteSource) {
			final NitriteSource src = (NitriteSource) source;
			// Declared classes pass through toResultClass, so Void.class marks an untyped column.
			addColumns(result, src.getColumns().getColumnNames(), Lists.transform(src.getColumns().getColumnExpressions(), ColumnNameAndClass::getColumnClass), src.getAlias());
		} else if (source instanceof OrderedSource) {
			addColumns(result, ((OrderedSource) source).getSource());
		} else if (source instanceof ProjectionSource) {
			final ProjectionSource src = (ProjectionSource) source;
			addColumnsResultClass(result,
					src.getColumns().getColumnNames().iterator(),
					StreamSupport.stream(src.getColumns().getColumnExpressions()).map(typeGetter::getType).iterator(),
					src.getAlias());
		} else if (source instanceof RowNumeratorSource) {
			final RowNumeratorSource src = (RowNumeratorSource) source;
			// The row-number column comes first, under the numerator's alias and typed INTEGER.
			// The inner source's columns then follow with their own qualification.
			result.add(new ColumnWithType(SourceExpressions.column(src.getAlias(), SourceIdentifier.rowNumber()), ResultType.ResultClass.INTEGER));
			addColumns(result, src.getSource());
		} else if (source instanceof SimpleGroupBySource) {
			final SimpleGroupBySource src = (SimpleGroupBySource) source;
			// Grouping keys come before the remaining columns, and both sets are qualified by the
			// group-by alias.
			addColumnsResultClass(result,
					src.getGroupByColumns().getColumnNames().iterator(),
					StreamSupport.stream(src.getGroupByColumns().getColumnExpressions()).map(typeGetter::getType).iterator(),
					src.getAlias());
			addColumnsResultClass(result,
					src.getColumns().getColumnNames().iterator(),
					StreamSupport.stream(src.getColumns().getColumnExpressions()).map(typeGetter::getType).iterator(),
					src.getAlias());
		} else if (source instanceof SourceWithOffset) {
			addColumns(result, ((SourceWithOffset) source).getSource());
		} else if (source instanceof SqlSource) {
			final SqlSource src = (SqlSource) source;
			// Query column identifiers are paired by position with the declared column classes.
			addSqlColumns(result, src.getSqlQuery().getColumns(), src.getColumnClasses(), src.getAlias());
		} else if (source instanceof TableSource) {
			final TableSource src = (TableSource) source;
			addSqlColumns(result, src.getColumns(), src.getColumnClasses(), src.getAlias());
		} else if (source instanceof TemporaryTableSource) {
			final TemporaryTableSource src = (TemporaryTableSource) source;
			addColumns(result, src.getColumnClasses().getColumnNames(), src.getColumnClasses().getColumnExpressions(), src.getAlias());
		} else if (source instanceof UnionSource) {
			final UnionSource src = (UnionSource) source;
			final List<ImmutableList<ColumnWithType>> columnsInSources = StreamSupport.stream(src.getSources())
					.map(this::getColumns)
					.collect(Collectors.toList());
			// Output names come from the first branch, so at least one branch is required. Every
			// branch must have at least as many columns as the first, because index i is read from
			// each.
			final ImmutableList<ColumnWithType> columns0 = columnsInSources.get(0);
			final Iterator<ResultType.ResultClass> types = IntStreams.range(0, columns0.size())
					.<ResultType.ResultClass>mapToObj(i -> {
						final Set<ResultType.ResultClass> classes = StreamSupport.stream(columnsInSources)
								.map(columns -> columns.get(i))
								.map(ColumnWithType::getType)
								.filter(Objects::nonNull)
								.collect(Collectors.toSet());
						// Nulls are ignored when merging. For example, branch types STRING and
						// null give STRING, while STRING and INTEGER throw a SourceException
						// naming the column index.
						if (classes.isEmpty()) {
							return null;
						}
						if (classes.size() == 1) {
							return classes.iterator().next();
						}
						throw new SourceException("Invalid types " + classes + " in column " + i + " of " + src);
					})
					.iterator();
			addColumnsResultClass(result,
					StreamSupport.stream(columns0).map(ColumnWithType::getColumn).map(e -> e.getColumnName()).iterator(),
					types,
					src.getAlias());
		} else if (source instanceof XodusSource) {
			final XodusSource src = (XodusSource) source;
			addColumns(result, src.getColumns().getColumnNames(), Lists.transform(src.getColumns().getColumnExpressions(), ColumnNameAndClass::getColumnClass), src.getAlias());
		} else {
			// Any source kind not listed above fails here instead of yielding an empty column
			// list.
			throw new SourceException("Can't add columns of " + source.getClass() + " " + source);
		}
	}

	private static void addSqlColumns(
			final Builder<ColumnWithType> result,
			final List<SqlIdentifier> columns,
			final List<Class<?>> columnClasses,
			final SourceIdentifier sourceAlias) {
		// Converts each SQL identifier's name into a source identifier, paired lazily with the
		// classes iterator.
		addColumns(result,
				StreamSupport.stream(columns).map(SqlIdentifier::getName).map(SourceIdentifier::sourceName).iterator(),
				columnClasses.iterator(),
				sourceAlias);
	}

	private static void addColumns(
			final Builder<ColumnWithType> result,
			final Iterable<SourceIdentifier> columns,
			final Iterable<Class<?>> columnClasses,
			final SourceIdentifier sourceAlias) {
		addColumns(result, columns.iterator(), columnClasses.iterator(), sourceAlias);
	}

	private static void addColumns(
			final Builder<ColumnWithType> result,
			final Iterator<SourceIdentifier> columns,
			final Iterator<Class<?>> columnClasses,
			final SourceIdentifier sourceAlias) {
		// The class iterator is transformed lazily, so each class is converted only when its
		// column is consumed.
		addColumnsResultClass(result, columns, Iterators.transform(columnClasses, GetColumnsHelper::toResultClass), sourceAlias);
	}

	private static void addColumnsResultClass(
			final Builder<ColumnWithType> result,
			final Iterator<SourceIdentifier> columns,
			final Iterator<ResultType.ResultClass> columnClasses,
			final SourceIdentifier sourceAlias) {
		// The loop is driven by the names. Surplus classes are ignored, while too few classes fail
		// checkState with IllegalStateException.
		while (columns.hasNext()) {
			Preconditions.checkState(columnClasses.hasNext());
			result.add(new ColumnWithType(SourceExpressions.column(sourceAlias, columns.next()), columnClasses.next()));
		}
	}

	@Nullable
	private static ResultType.ResultClass toResultClass(@Nullable final Class<?> x) {
		// Void.class stands for an unknown type and maps to null. Every other class is delegated
		// to resultClassFromType.
		if (x == Void.class) {
			return null;
		}
		return ResultType.resultClassFromType(x);
	}

}
