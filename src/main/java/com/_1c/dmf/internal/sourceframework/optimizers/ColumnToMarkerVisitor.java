/*
 * Walks a query tree and turns references inside SqlSourceWrapper sources into marker expressions.
 * Columns of a wrapper registered in aliasToSource become that wrapper's column markers, and
 * constants and NULL under a wrapper become markers carrying a database-specific SQL constant.
 * Wrappers themselves are not replaced: each is handed this visitor through applyVisitor, and
 * existing markers pass through unchanged. A canSelectColumns flag, readable by callers, is
 * switched off inside DISTINCT or UNION sources and back on inside a nested aliased source. On
 * DBENG8, markers of local date or time types are composed with an identity function.
 */
package com._1c.dmf.internal.sourceframework.optimizers;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.internal.sourceframework.CommonConstantCreator;
import com._1c.dmf.internal.sourceframework.DeeperSourceHelper;
import com._1c.dmf.internal.sourceframework.ISourceBaseContext;
import com._1c.dmf.internal.sourceframework.ISqlConstantCreator;
import com._1c.dmf.internal.sourceframework.SqlConstantType;
import com._1c.dmf.source.AliasedSource;
import com._1c.dmf.source.DistinctSource;
import com._1c.dmf.source.ResultType;
import com._1c.dmf.source.RowNumeratorSource;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.SqlSourceId;
import com._1c.dmf.source.UnionSource;
import com._1c.dmf.source.expression.BooleanSourceExpression;
import com._1c.dmf.source.expression.SourceExpressions;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.expressions.ConstantSqlExpression;
import com._1c.dmf.sql.expressions.SqlExpressions;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Map;

import java8.util.function.Function;

/**
 Предназначен для создания в SqlSourceWrapper'е экспрешенов-маркеров для полей (columnExpression)
 */
public class ColumnToMarkerVisitor extends VisitorWithCurrentSource {

	private final ISourceBaseContext context;
	protected final Map<SourceIdentifier, SqlSourceWrapper> aliasToSource;
	private final SourceIdentifier externalSourceAlias;
	/**
	 * True at the top level; visit(Source) toggles it for a subtree and restores the previous
	 * value when the nested visit returns.
	 */
	private boolean canSelectColumns;

	protected ColumnToMarkerVisitor(Source currentSource,
									ISourceBaseContext context,
									Map<SourceIdentifier, SqlSourceWrapper> aliasToSource,
									@Nullable SourceIdentifier externalSourceAlias) {
		super(currentSource);
		Preconditions.checkNotNull(aliasToSource, "aliasToSource must not be null");
		Preconditions.checkNotNull(context, "context must not be null");
		this.aliasToSource = aliasToSource;
		this.context = context;
		this.externalSourceAlias = externalSourceAlias;
		this.canSelectColumns = true;
	}

	public ISourceBaseContext getContext() {
		return context;
	}

	public Map<SourceIdentifier, SqlSourceWrapper> getAliasToSource() {
		return aliasToSource;
	}

	public SourceIdentifier getExternalSourceAlias() {
		return externalSourceAlias;
	}

	public boolean canSelectColumns() {
		return canSelectColumns;
	}

	private ISqlConstantCreator getSqlConstantCreator(SqlSourceId sqlSourceId) {
		return CommonConstantCreator.getConstantCreator(context.getDbType(sqlSourceId));
	}

	@Nullable
	private SqlSourceWrapper getCurrentSqlSource() {
		// The innermost source below the current one decides whether constants can become SQL
		// markers; null means they stay ordinary expressions.
		Source source = DeeperSourceHelper.getDeeperSource(getCurrentSource(), null);
		return source instanceof SqlSourceWrapper ? ((SqlSourceWrapper) source) : null;
	}

	@Override
	public Source visit(Source source) {
		if (source instanceof SqlSourceWrapper) {
			((SqlSourceWrapper) source).applyVisitor(this);
			return source;
		}
		// Entering DISTINCT or UNION with the flag on clears it for that subtree, so a wrapper
		// visited under a UNION sees canSelectColumns() as false; the flag is set back to true
		// afterwards.
		if ((source instanceof DistinctSource || source instanceof UnionSource) && canSelectColumns) {
			canSelectColumns = false;
			Source result = super.visit(source);
			canSelectColumns = true;
			return result;
		} else if (!canSelectColumns
				&& (source instanceof AliasedSource) && !(source instanceof RowNumeratorSource) && !(source instanceof
				UnionSource)) {
			canSelectColumns = true;
			Source result = super.visit(source);
			canSelectColumns = false;
			return result;
		}
		return super.visit(source);
	}

	@Override
	public SourceExpression visit(SourceExpression expression) {
		// Markers already built are returned without descending into them.
		if (expression instanceof ISqlExpressionMarker) {
			return expression;
		}
		return super.visit(expression);
	}

	@Override
	public BooleanSourceExpression visit(BooleanSourceExpression expression) {
		if (expression instanceof ISqlExpressionMarker) {
			return expression;
		}
		return super.visit(expression);
	}

	@Override
	protected final SourceExpression visitAliasedColumnSourceExpression(SourceIdentifier sourceAlias,
																		SourceIdentifier columnName) {
		// Only aliases registered in aliasToSource are turned into markers; any other column goes
		// to the default handling.
		SqlSourceWrapper source = aliasToSource.get(sourceAlias);
		if (source != null) {
			return wrapMarker(source, source.getColumnMarker(columnName));
		}
		return super.visitAliasedColumnSourceExpression(sourceAlias, columnName);
	}

	@Override
	protected final SourceExpression visitConstSourceExpression(Object value) {
		// value must be non-null here, because its class selects the result class; booleans take
		// the boolean path so they get the creator's true_ and false_ constants.
		ResultType.ResultClass resultClass = ResultType.resultClassFromType(value.getClass());
		if (resultClass == ResultType.ResultClass.BOOLEAN) {
			return visitBooleanConstSourceExpression(((Boolean) value));
		}

		SourceExpression currentExpression = super.visitConstSourceExpression(value);

		SqlSourceWrapper currentSource = getCurrentSqlSource();
		if (currentSource != null) {
			ISqlConstantCreator sqlConstantCreator = getSqlConstantCreator(currentSource.getSqlSourceId());
			ConstantSqlExpression constantSqlExpression = sqlConstantCreator.createConstant(resultClass, value);
			// The creator may return null for a value it cannot express, and in that case the
			// plain constant expression is kept.
			if (constantSqlExpression != null) {
				// The plain expression built above is stored in the marker alongside the SQL
				// constant.
				return wrapMarker(currentSource, Markers.createMarker(
						constantSqlExpression, ResultType.of(resultClass), null, -1, currentExpression));
			}
		}
		return currentExpression;
	}

	@Override
	protected final SourceExpression visitNullSourceExpression() {
		SqlSourceWrapper currentSource = getCurrentSqlSource();
		if (currentSource != null) {
			return wrapMarker(currentSource, Markers.createMarker(
					SqlExpressions.nullConstant(), ResultType.of(), null, -1, SourceExpressions.null_()));
		}
		return super.visitNullSourceExpression();
	}

	@Override
	protected BooleanSourceExpression visitBooleanConstSourceExpression(boolean value) {
		BooleanSourceExpression currentExpression = super.visitBooleanConstSourceExpression(value);

		SqlSourceWrapper currentSource = getCurrentSqlSource();
		if (currentSource != null) {
			ISqlConstantCreator sqlConstantCreator = getSqlConstantCreator(currentSource.getSqlSourceId());
			SqlExpression sqlExpression = value
					? sqlConstantCreator.true_()
					: sqlConstantCreator.false_();

			SqlConstantType type = sqlConstantCreator.getType(ResultType.ResultClass.BOOLEAN);
			// With a known type that is not taken from SQL value identity, the generic marker goes
			// through the cast visitor; otherwise the boolean marker is returned as it is.
			if (type != null && !type.isFromSqlValueIdentity()) {
				return visitCastToBoolSourceExpression(wrapMarker(currentSource,
						Markers.createMarker(sqlExpression, ResultType.boolean_(),
								null, -1, currentExpression)));
			} else {
				return (BooleanSourceExpression) wrapMarker(currentSource,
						Markers.createBooleanMarker(sqlExpression, null, -1, currentExpression));
			}
		}

		return currentExpression;
	}

	private SourceExpression wrapMarker(SqlSourceWrapper sqlSource, SourceExpression marker) {
		ResultType type = ((ISqlExpressionMarker) marker).getResultType();
		// For example, a DBENG8 wrapper marker whose type reduces to LOCAL_DATE is composed with
		// CantConvertMarker and that single class; other databases or types return the marker
		// unchanged.
		if (sqlSource.isDbType(DatabaseType.DBENG8) && !type.reduceTo(
				ResultType.ResultClass.LOCAL_DATE, ResultType.ResultClass.LOCAL_TIME,
				ResultType.ResultClass.LOCAL_DATE_TIME).isEmpty()) {

			return SourceExpressions.compose(marker, CantConvertMarker.INSTANCE, type.getOnly().toClass());
		} else {
			return marker;
		}
	}

	/**
	 * Identity function used as a tag in the compositions built by wrapMarker; there is one shared
	 * instance, and it implements Serializable.
	 */
	static final class CantConvertMarker
			implements Function<Object, Object>, Serializable {
		static final CantConvertMarker INSTANCE = new CantConvertMarker();

		private CantConvertMarker() {
		}

		@Override
		public Object apply(Object o) {
			return o;
		}
	}
}
