/*
 * Wraps a SqlSource as a mutable view of one SELECT, so optimizers can rewrite its clauses,
 * columns and parameters in place and then rebuild a query. wrap splits the query into separate
 * fields and turns each select-list item into a column marker that points back at this wrapper.
 * Column markers and column names are two parallel lists matched by index, and missing names are
 * generated on demand. Callers reshape the wrapper with removeColumns, performJoin, setSelectList
 * or simplifyQuery, then read the result through getSelectQuery or toSqlSource.
 */
package com._1c.dmf.internal.sourceframework.optimizers;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.internal.sourceframework.CommonConstantCreator;
import com._1c.dmf.internal.sourceframework.SqlConstantType;
import com._1c.dmf.source.AliasedSource;
import com._1c.dmf.source.ResultType;
import com._1c.dmf.source.SourceException;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.Sources;
import com._1c.dmf.source.SqlSource;
import com._1c.dmf.source.SqlSourceId;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com._1c.dmf.source.expression.SourceExpressions;
import com._1c.dmf.sourceframework.visitor.CloneSqlSourceVisitor;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlQuery;
import com._1c.dmf.sql.TableSource;
import com._1c.dmf.sql.expressions.ColumnSqlExpression;
import com._1c.dmf.sql.expressions.SqlExpressions;
import com._1c.dmf.sql.operators.ColumnAssignment;
import com._1c.dmf.sql.operators.Dual;
import com._1c.dmf.sql.operators.JoinedTable;
import com._1c.dmf.sql.operators.OrderItem;
import com._1c.dmf.sql.operators.SelectOperator;
import com._1c.dmf.sql.operators.SqlOperators;
import com._1c.dmf.sql.operators.SubQueryTableSource;
import com._1c.dmf.sqlframework.visitor.CloneSqlVisitor;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import java8.util.J8Arrays;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

/**
 * Класс, позволяющий использовать SqlSource, как можно имея возможность
 * расшарить все поля и методы (в том числе - и изменяющие данные)
 */
public final class SqlSourceWrapper extends AliasedSource {

    private final DatabaseType dbType;
    /**
     * Alias reported by getAlias; setRealAlias can change it after construction, unlike the alias
     * given to the superclass.
     */
    private SourceIdentifier realAlias;
    /**
     * Output column names, matched by index to selectColumns; this list may be shorter, and
     * getSelectColumnsNames fills the gap.
     */
    private List<SqlIdentifier> selectColumnsNames;
    /**
     * Column markers in select-list order; each marker's column number is expected to equal its
     * index here.
     */
    private List<ISqlColumnMarker> selectColumns;
    private TableSource tableSource;
    private SqlExpression whereCondition;
    private List<SqlExpression> groupBy;
    private SqlExpression having;
    private List<OrderItem> orderBy;
    private boolean distinct;

    @Nullable
    private Integer limit;

    @Nullable
    private Integer skip;
    /**
     * Parallel to paramExpressions: entry i of each list forms one parameter, as paired back in
     * getParams.
     */
    private List<SqlIdentifier> paramNames;
    private List<SourceExpression> paramExpressions;
    private SqlSourceId sqlSourceId;

    /**
     * Prefix for generated names, which are the prefix plus the column index, e.g. "c2" for the
     * third column.
     */
    private static final String COLUMN_PREFIX = "c";

    /**
     * Lazy name-to-marker index for getColumnMarker; it is built on first use and cleared only by
     * the two-argument setSelectList.
     */
    private transient Map<SourceIdentifier, SourceExpression> columnsMap = null;

    @Override
    public SourceIdentifier getAlias() {
        // Returns realAlias instead of the superclass alias, so setRealAlias takes effect for
        // every caller.
        return realAlias;
    }

    /**
     * Обрабатывает исключительно «подлинный» SQL-источник, в том числе вынимает
     * все selectColumns в отдельный список
     * 
     * @param sqlSource
     *            исходный источник, подлежащий оборачиванию
     * @param dbType
     *            тип DMBS, под которую генерируется SQL
     * @return новая обёртка
     */
    public static SqlSourceWrapper wrap(SqlSource sqlSource, DatabaseType dbType) {
        // Parameters are split into name and expression lists so that visitors can replace
        // expressions by index.
        List<SqlIdentifier> paramNames = Lists.newArrayList();
        List<SourceExpression> paramExpressions = Lists.newArrayList();
        for (SqlSource.ParamInfo paramInfo : sqlSource.getParams()) {
            paramNames.add(paramInfo.getSqlParamName());
            paramExpressions.add(paramInfo.getFromExternal());
        }
        SelectOperator selectOperator = getSelectOperator(sqlSource.getSqlQuery());
        SqlSourceWrapper sqlSourceWrapper = new SqlSourceWrapper(sqlSource.getAlias(), dbType,
            selectOperator.getColumns(), // Имена колонок из исходного SelectOperator'а
            Collections.emptyList(), // Сами колонки заполняются ниже в виде маркеров
            selectOperator.getTableSource(), selectOperator.getWhereCondition(),
            Lists.newArrayList(selectOperator.getGroupBy()), selectOperator.getHaving(),
            Lists.newArrayList(selectOperator.getOrderBy()), selectOperator.isDistinct(),
            selectOperator.getLimit(), selectOperator.getSkip(), paramNames, paramExpressions,
            sqlSource.getSqlSourceId());
        // Markers are built after construction because each marker needs a reference to the
        // finished wrapper; the empty list passed above is replaced here.
        sqlSourceWrapper.selectColumns =
            computeSelectColumns(sqlSourceWrapper, sqlSource.getColumnClasses(), selectOperator.getSelectList(), dbType);
        return sqlSourceWrapper;
    }

    /**
     * Every list argument is stored as given, not copied, so the wrapper owns and mutates those
     * lists.
     */
    private SqlSourceWrapper(SourceIdentifier alias, DatabaseType dbType, List<SqlIdentifier> selectColumnsNames,
            List<ISqlColumnMarker> selectColumns, TableSource tableSource, @Nullable SqlExpression whereCondition,
            List<SqlExpression> groupBy, @Nullable SqlExpression having, List<OrderItem> orderBy, boolean distinct,
            @Nullable Integer limit, @Nullable Integer skip, List<SqlIdentifier> paramNames,
            List<SourceExpression> paramExpressions, SqlSourceId sqlSourceId) {

        super(alias);
        Preconditions.checkNotNull(dbType, "dbType must not be null");
        Preconditions.checkNotNull(selectColumnsNames, "selectColumnsNames must not be null");
        Preconditions.checkNotNull(selectColumns, "selectColumns must not be null");
        Preconditions.checkNotNull(tableSource, "tableSource must not be null");
        Preconditions.checkNotNull(groupBy, "groupBy must not be null");
        Preconditions.checkNotNull(orderBy, "orderBy must not be null");
        Preconditions.checkNotNull(paramNames, "paramNames must not be null");
        Preconditions.checkNotNull(paramExpressions, "paramExpressions must not be null");
        Preconditions.checkNotNull(sqlSourceId, "sqlSourceId must not be null");

        this.dbType = dbType;
        this.realAlias = alias;
        this.selectColumnsNames = selectColumnsNames;
        this.selectColumns = selectColumns;
        this.tableSource = tableSource;
        this.whereCondition = whereCondition;
        this.groupBy = groupBy;
        this.having = having;
        this.orderBy = orderBy;
        this.distinct = distinct;
        this.limit = limit;
        this.skip = skip;
        this.paramNames = paramNames;
        this.paramExpressions = paramExpressions;
        this.sqlSourceId = sqlSourceId;
    }

    /**
     * @param sqlQuery
     *            SQL-запрос, подлежащий трансформации в SelectOperator
     * @return иной SelectOperator или сам запрос, если он уже SelectOperator
     */
    public static SelectOperator getSelectOperator(SqlQuery sqlQuery) {
        // A query that is already a SELECT is reused as is, so changes made to the returned
        // operator affect the query passed in.
        if (sqlQuery instanceof SelectOperator) {
            return (SelectOperator)sqlQuery;
        }

        // Any other query becomes a subquery in FROM, and the outer SELECT lists each of its
        // columns by the same name.
        SubQueryTableSource from = SqlOperators.from(sqlQuery);
        return SqlOperators.select(
            StreamSupport
                .stream(sqlQuery.getColumns())
                .map(column -> SqlOperators.assign(column, SqlExpressions.column(from, column)))
                .collect(Collectors.toList()),
            from);
    }

    /**
     * Looks up the name at the marker's column number through getSelectColumnsNames, so a
     * generated name exists even for a column that had none, and qualifies it with realAlias.
     */
    public ColumnSourceExpression getColumnExpression(ISqlColumnMarker columnMarker) {
        return SourceExpressions
            .column(realAlias,
                SourceIdentifier.sourceName(getSelectColumnsNames().get(columnMarker.getColumnNumber()).getName()));
    }

    /**
     * Returns the marker whose column name equals columnName; an unknown name fails with
     * NullPointerException from checkNotNull.
     */
    public SourceExpression getColumnMarker(SourceIdentifier columnName) {
        if (columnsMap == null) {
            // Соорудим индекс по columnsMap
            columnsMap = Maps.newHashMap();
            // The index covers only columns that have a name at the moment it is built.
            for (int i = 0; i < selectColumnsNames.size(); i++) {
                columnsMap.put(SourceIdentifier.sourceName(selectColumnsNames.get(i).getName()),
                    (SourceExpression)selectColumns.get(i));
            }
        }
        return Preconditions.checkNotNull(
            columnsMap.get(columnName));
    }

    private static List<ISqlColumnMarker> computeSelectColumns(
            SqlSourceWrapper sqlSource,
            ImmutableList<Class<?>> columnClasses,
            ImmutableList<ColumnAssignment> selectList,
            DatabaseType dbType) {

        // Pairs class i with select item i; the number of classes sets the number of markers.
        List<ISqlColumnMarker> result = Lists.newArrayListWithCapacity(columnClasses.size());
        for (int i = 0; i < columnClasses.size(); i++) {
            ColumnAssignment columnAssignment = selectList.get(i);
            Class<?> clazz = columnClasses.get(i);

            result.add(createMarker(columnAssignment.getExpression(), i, clazz, sqlSource, dbType));
        }
        return result;
    }

    /**
     * Chooses the marker kind from the Java column class, points the marker's source expression at
     * the marker itself and returns it.
     */
    private static ISqlColumnMarker createMarker(
            SqlExpression sqlExpression,
            int columnNumber,
            Class<?> columnClass,
            SqlSourceWrapper sqlSource,
            DatabaseType dbType) {

        final SourceExpression sourceExpression;
        if (columnClass == Boolean.class) {
            SqlConstantType type = CommonConstantCreator.getConstantCreator(dbType)
                .getType(ResultType.ResultClass.BOOLEAN);
            // A boolean column gets a boolean marker when the dialect has no boolean constant type
            // or reads it as the raw SQL value; otherwise it gets a generic marker typed as
            // boolean.
            if (type == null || type.isFromSqlValueIdentity()) {
                sourceExpression = Markers.createBooleanMarker(sqlExpression, sqlSource, columnNumber);
            } else {
                sourceExpression = Markers.createMarker(
                    sqlExpression, ResultType.of(ResultType.resultClassFromType(columnClass)), sqlSource,
                    columnNumber);
            }
        } else {
            // Void.class stands for a column with no result type, which maps to an empty
            // ResultType; getColumnClass maps it back the same way.
            sourceExpression = Markers.createMarker(
                    sqlExpression,
                    columnClass == Void.class
                            ? ResultType.of()
                            : ResultType.of(ResultType.resultClassFromType(columnClass)),
                    sqlSource,
                    columnNumber);
        }
        // The cast assumes every marker built by Markers implements ISqlColumnMarker.
        ISqlColumnMarker columnMarker = (ISqlColumnMarker) sourceExpression;
        columnMarker.setSourceExpression(sourceExpression);
        return columnMarker;
    }

    /**
     * Удаляет из selectColumns перечисленные колонки. Вот здесь нужно сделать проверку и не вызывать ошибку, если нечего
     * удалять
     * 
     * @param columnsToRemove
     *            какие именно колонки удалить
     */
    public void removeColumns(List<ISqlColumnMarker> columnsToRemove) {
        // Удалим последние колонки
        while (!columnsToRemove.isEmpty()
                && columnsToRemove.get(columnsToRemove.size() - 1) == selectColumns.get(selectColumns.size() - 1)) {
            // Columns are matched by identity, not equals, and the trailing-column loop also
            // shortens the caller's list. Names are dropped only when there are more names than
            // columns left.
            columnsToRemove.remove(columnsToRemove.size() - 1);
            selectColumns.remove(selectColumns.size() - 1);
            if (selectColumnsNames.size() > selectColumns.size()) {
                selectColumnsNames.remove(selectColumnsNames.size() - 1);
            }
        }
        // Удаляем произвольные колонки
        if (!columnsToRemove.isEmpty()) {
            // Индекс колонки для удаления в columnsToRemove
            int columnsToRemoveIndex = 0;
            // Место для вставки
            int columnPlace = 0;
            // Будем идти по индексам
            for (int i = 0; i < selectColumns.size(); i++) {
                // A single merge pass, so columnsToRemove must follow the order of selectColumns.
                // Example: [A,B,C,D,E] minus [B,D,E]: the tail loop removes E, then D; here B is
                // skipped, C moves to slot 1, and the result is [A,C].
                if (columnsToRemoveIndex < columnsToRemove.size()
                        && selectColumns.get(i) == columnsToRemove.get(columnsToRemoveIndex)) {

                    // Advancing only on a match means a column listed out of order is never
                    // matched and stays in place.
                    columnsToRemoveIndex++;
                    continue;
                }
                // Переносим всё на свои места
                if (columnPlace != i) {
                    // Names shift together with markers so index pairing is kept; a name is moved
                    // only if one exists at the source index.
                    selectColumns.set(columnPlace, selectColumns.get(i));
                    if (selectColumnsNames.size() > i) {
                        selectColumnsNames.set(columnPlace, selectColumnsNames.get(i));
                    }
                }
                columnPlace++;
            }
            // Убираем хвост
            selectColumns.subList(columnPlace, selectColumns.size()).clear();
            // Trims names only when they outnumber the remaining columns, because names may lag
            // behind columns.
            if (columnPlace < selectColumnsNames.size()) {
                // Может, названий колонок и маловато
                selectColumnsNames.subList(columnPlace, selectColumnsNames.size()).clear();
            }
        }
    }

    /**
     * Применяет visitor к выражениям параметров.
     * 
     * @param visitor
     *            применяемый visitor
     */
    public void applyVisitor(NonCloningSqlSourceVisitor visitor) {
        // Each parameter expression is replaced in place by the visitor's result, keeping its
        // pairing with paramNames.
        for (int i = 0; i < paramExpressions.size(); i++) {
            paramExpressions.set(i, visitor.visit(paramExpressions.get(i)));
        }
    }

    /**
     * Применяет visitor к частям запроса.
     * 
     * @param visitor
     *            применяемый visitor
     */
    public void applyVisitor(CloneSqlVisitor visitor) {
        // Visits FROM, WHERE, GROUP BY, HAVING and ORDER BY in that order and stores each result
        // back in its field; the select list is not visited.
        if (tableSource != null) {
            tableSource = visitor.visit(tableSource);
        }

        if (whereCondition != null) {
            whereCondition = visitor.visit(whereCondition);
        }

        for (int i = 0; i < groupBy.size(); i++) {
            groupBy.set(i, visitor.visit(groupBy.get(i)));
        }

        if (having != null) {
            having = visitor.visit(having);
        }

        // Order items are rebuilt with the visited expression and the original sort order.
        for (int i = 0; i < orderBy.size(); i++) {
            orderBy.set(
                i,
                SqlOperators.order(
                    visitor.visit(orderBy.get(i).getItem()),
                    orderBy.get(i).getSortOrder()));
        }
    }

    public boolean isDbType(DatabaseType... dbTypes) {
        // True if the wrapper's dialect equals any of the arguments; with no arguments it returns
        // false.
        return J8Arrays.stream(dbTypes).anyMatch(type -> dbType.equals(type));
    }

    public ISqlExpressionMarker getOnlyColumn() {
        // Throws SourceException unless there is exactly one column, e.g. it fails for a wrapper
        // with two columns or none.
        if (selectColumns.size() != 1) {
            throw new SourceException(String
                .format("Attempt to get only column from wrapper with %d columns",
                    selectColumns.size()));
        }
        return selectColumns.iterator().next();
    }

    /**
     * Сохранение очередной колонки.
     * 
     * @param sqlColumnMarker
     *            добавляемая колонка
     */
    public void saveColumn(ISqlColumnMarker sqlColumnMarker) {
        // The marker becomes its own source expression and takes the next free index, so an
        // appended marker's number matches its position; its name is generated later.
        sqlColumnMarker.setSourceExpression((SourceExpression)sqlColumnMarker);
        sqlColumnMarker.setColumnNumber(selectColumns.size());
        selectColumns.add(sqlColumnMarker);
    }

    /**
     * Упрощение запроса.
     * 
     * @param allowWhere
     *            разрешён ли WHERE
     * @param allowNotColumns
     *            разрешены ли в SELECT column list выражения помимо колонок?
     */
    public void simplifyQuery(boolean allowWhere, boolean allowNotColumns) {
        // Same as the three-argument form with DUAL allowed.
        simplifyQuery(allowWhere, allowNotColumns, true);
    }

    /**
     * Упрощение запроса.
     * 
     * @param allowWhere
     *            разрешён ли WHERE
     * @param allowNotColumns
     *            разрешены ли в SELECT column list выражения помимо колонок?
     * @param allowDual
     *            разрешён ли DUAL
     */
    public void simplifyQuery(boolean allowWhere, boolean allowNotColumns, boolean allowDual) {
        // If any clause is present that cannot stay under further changes, the whole query is
        // pushed into a subquery; WHERE and DUAL count only when disallowed.
        if (!allowWhere && whereCondition != null
          || !groupBy.isEmpty()
          || having != null
          || !orderBy.isEmpty()
          || distinct
          || limit != null
          || skip != null
          || !allowDual && tableSource instanceof Dual) {
            simplifyQueryImpl();
            return;
        }

        // With non-column expressions disallowed, a single computed select item is enough to force
        // a subquery.
        if (!allowNotColumns) {
            boolean allColumns = true;
            for (ISqlColumnMarker marker : selectColumns) {
                if (!(marker.getSqlExpression() instanceof ColumnSqlExpression)) {
                    allColumns = false;
                    break;
                }
            }
            if (!allColumns) {
                simplifyQueryImpl();
            }
            return;
        }
    }

    /**
     * Код упрощения запроса.
     */
    private void simplifyQueryImpl() {
        // Builds the current SELECT as a subquery, then repoints every marker to the matching
        // subquery column and clears every outer clause.
        SelectOperator selectQuery = getSelectQuery();
        SubQueryTableSource tableSource = SqlOperators.from(selectQuery);
        // Дополняем недостающие имена колонок
        getSelectColumnsNames();
        // Names must be filled first, since each marker is repointed to the subquery column with
        // the name at its index.
        for (int i = 0; i < selectColumns.size(); i++) {
            ISqlColumnMarker columnMarker = selectColumns.get(i);
            // createMarker builds a fresh marker of the right kind only to get its SQL expression;
            // the existing marker objects are kept, so references held elsewhere stay valid.
            ISqlExpressionMarker createdMarker = createMarker(
                SqlExpressions.column(tableSource, selectColumnsNames.get(i)), i, getColumnClass(columnMarker),
                this, dbType);
            // У маркера меняется только SQL-выражение
            columnMarker.setSqlExpression(createdMarker.getSqlExpression());
        }
        // The local tableSource shadows the field, so this line stores the new subquery in the
        // field.
        this.tableSource = tableSource;
        whereCondition = null;
        groupBy.clear();
        having = null;
        orderBy.clear();
        distinct = false;
        limit = null;
        skip = null;
    }

    /**
     * Присоединение правой таблицы к левой. Не более, не менее, — ничего не проверяем, просто присоединяем
     * 
     * @param rightTable
     *            правая таблица
     * @param joinType
     *            тип соединения
     * @param condition
     *            условие соединения
     */
    public void performJoin(SqlSourceWrapper rightTable, JoinedTable.JoinType joinType,
            SqlExpression condition) {
        // The right wrapper's FROM is joined as is; its WHERE, GROUP BY and other clauses are not
        // merged.
        tableSource = SqlOperators.join(tableSource, joinType, rightTable.tableSource, condition);
        // All existing names are dropped, so after the join every column gets a generated name c0,
        // c1, and so on.
        selectColumnsNames.clear();
        // Right-side markers are appended and renumbered after the left ones: with 2 left and 3
        // right columns they get numbers 2, 3 and 4. They are now shared by both wrappers.
        for (int i = 0; i < rightTable.selectColumns.size(); i++) {
            ISqlColumnMarker columnMarker = rightTable.selectColumns.get(i);
            columnMarker.setColumnNumber(selectColumns.size());
            selectColumns.add(columnMarker);
        }
    }

    /**
     * Собирает выражение SELECT list
     * 
     * @return подготовленный SELECT list
     */
    public ImmutableList<ColumnAssignment> getSelectList() {
        ImmutableList.Builder<ColumnAssignment> selectList =
            ImmutableList.builderWithExpectedSize(selectColumns.size());

        // getSelectColumnsNames fills missing names first, so each column gets a name for its AS
        // clause.
        for (int i = 0; i < getSelectColumnsNames().size(); i++) {
            selectList.add(SqlOperators.assign(selectColumnsNames.get(i), selectColumns.get(i).getSqlExpression()));
        }
        return selectList.build();
    }

    /**
     * Заменяет список колонок, сбрасывая их имена.
     * 
     * @param columnMarkers
     *            новый список колонок
     */
    public void setSelectList(List<ISqlColumnMarker> columnMarkers) {
        // Names are cleared, so generated names replace any earlier ones on the next read.
        selectColumnsNames.clear();
        // The given list is adopted without copying, so later changes to it change this wrapper's
        // columns.
        selectColumns = columnMarkers;
        // Renumbers markers to their new positions and makes each one its own source expression.
        for (int i = 0; i < columnMarkers.size(); i++) {
            ISqlColumnMarker columnMarker = columnMarkers.get(i);
            columnMarker.setColumnNumber(i);
            columnMarker.setSourceExpression((SourceExpression)columnMarker);
        }
    }

    /**
     * Installs explicit names after the markers and clears the name index so getColumnMarker
     * rebuilds it from the new names.
     */
    public void setSelectList(List<SqlIdentifier> columnNames, List<ISqlColumnMarker> columnMarkers) {
        setSelectList(columnMarkers);
        this.selectColumnsNames = columnNames;
        columnsMap = null;
    }

    public void transferColumnsTo(SqlSourceWrapper sqlSource) {
        // Only the markers' owning source changes; the markers stay in this wrapper's list as
        // well.
        for (ISqlColumnMarker sqlColumnMarker : selectColumns) {
            sqlColumnMarker.setSqlSource(sqlSource);
        }
    }

    public void setRealAlias(SourceIdentifier realAlias) {
        this.realAlias = realAlias;
    }

    /**
     * Создание клона.
     * 
     * @param cloneVisitor
     *            visitor для клонирования выражений параметров
     * @return клон обёртки
     */
    public SqlSourceWrapper createClone(CloneSqlSourceVisitor cloneVisitor) {
        // Начерно создаём экземпляр
        final SqlSourceWrapper sourceWrapper = new SqlSourceWrapper(
            realAlias,
            dbType,
            Lists.newArrayList(getSelectColumnsNames()),
            Collections.emptyList(), // selectColumns заполняются ниже
            tableSource,
            whereCondition,
            Lists.newArrayList(groupBy),
            having,
            Lists.newArrayList(orderBy),
            distinct,
            limit,
            skip,
            Lists.newArrayList(paramNames),
            StreamSupport.stream(paramExpressions)
                .map(cloneVisitor::visit)
                .collect(Collectors.toList()),
            sqlSourceId);

        // The clone gets new markers with the same SQL expression, number and type, owned by the
        // clone. The FROM, WHERE and HAVING objects are passed as the same references, while lists
        // are new copies and parameter expressions go through the clone visitor.
        sourceWrapper.selectColumns = StreamSupport.stream(selectColumns)
            .map(marker -> createMarker(
                    marker.getSqlExpression(),
                    marker.getColumnNumber(),
                    marker.getResultType().size() == 0
                            ? Void.class
                            : marker.getResultType().getOnly().toClass(),
                    sourceWrapper,
                    sourceWrapper.dbType))
            .collect(Collectors.toList());
        return sourceWrapper;
    }

    /**
     * Возвращает список имён колонок, из которых выбираются данные. Недостающие имена дополняются сгенерированными.
     *
     * @return список имён столбцов, из которых выбираются данные. Порядок совпадает с порядком колонок
     */
    public List<SqlIdentifier> getSelectColumnsNames() {
        // Appends generated names for columns that lack one, e.g. 3 columns and 1 name add "c1"
        // and "c2"; this getter therefore changes state.
        for (int i = selectColumnsNames.size(); i < selectColumns.size(); i++) {
            selectColumnsNames.add(SqlIdentifier.name(COLUMN_PREFIX + i));
        }
        return selectColumnsNames;
    }

    public TableSource getTableSource() {
        return tableSource;
    }

    public SqlExpression getWhereCondition() {
        return whereCondition;
    }

    public void setWhereCondition(SqlExpression whereCondition) {
        this.whereCondition = whereCondition;
    }

    /**
     * Returns the live list, so callers that change it change this wrapper's GROUP BY.
     */
    public List<com._1c.dmf.sql.SqlExpression> getGroupBy() {
        return groupBy;
    }

    public void setGroupBy(List<com._1c.dmf.sql.SqlExpression> groupBy) {
        this.groupBy = groupBy;
    }

    public SqlExpression getHaving() {
        return having;
    }

    public void setHaving(SqlExpression having) {
        this.having = having;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public void makeDistinct() {
        this.distinct = true;
    }

    /**
     * Returns the live list; applyVisitor and simplifyQueryImpl change it in place.
     */
    public List<OrderItem> getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(List<OrderItem> orderBy) {
        this.orderBy = orderBy;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public Integer getSkip() {
        return skip;
    }

    public void setSkip(Integer skip) {
        this.skip = skip;
    }

    public List<SqlIdentifier> getParamNames() {
        return paramNames;
    }

    public List<SourceExpression> getParamExpressions() {
        return paramExpressions;
    }

    public SqlSourceId getSqlSourceId() {
        return sqlSourceId;
    }

    /**
     * «преобразование на лету обратно в select -оператор».
     * 
     * @return SQL
     */
    public SelectOperator getSelectQuery() {
        // Rebuilds a SELECT from the current fields, with names filled in through getSelectList.
        return getSelectQuery(getSelectList());
    }

    /**
     * @return «обратная трансформация» — преобразование назад в SqlSource.
     */
    public SqlSource toSqlSource() {
        ImmutableList.Builder<ColumnAssignment> selectList =
            ImmutableList.builderWithExpectedSize(selectColumns.size());
        ImmutableList.Builder<Class<?>> columnClasses =
            ImmutableList.builderWithExpectedSize(selectColumns.size());
        // Builds the select list and the column classes in one pass, so both have the same order
        // and length.
        for (int i = 0; i < getSelectColumnsNames().size(); i++) {
            ISqlExpressionMarker marker = selectColumns.get(i);
            selectList.add(
                SqlOperators.assign(selectColumnsNames.get(i),
                    marker.getSqlExpression()));
            // The class comes from the marker's result type, so the SqlSource that is built can be
            // passed back to wrap.
            columnClasses.add(getColumnClass(marker));
        }
        // Uses realAlias and the current parameters, and keeps the original source id.
        return Sources.sqlSource(
            getAlias(),
            getSelectQuery(selectList.build()),
            columnClasses.build(),
            getParams(),
            sqlSourceId);
    }

    /**
     * @return параметры запроса
     */
    public ImmutableList<SqlSource.ParamInfo> getParams() {
        final ImmutableList.Builder<SqlSource.ParamInfo> builder =
            ImmutableList.builderWithExpectedSize(paramNames.size());
        // Pairs names and expressions by index; both lists must have the same length.
        for (int i = 0; i < paramNames.size(); i++) {
            builder.add(Sources.paramInfo(paramNames.get(i), paramExpressions.get(i)));
        }
        return builder.build();
    }

    public ImmutableList<Class<?>> getColumnClasses() {
        final ImmutableList.Builder<Class<?>> columnClasses =
            ImmutableList.builderWithExpectedSize(selectColumns.size());
        for (ISqlColumnMarker columnMarker : selectColumns) {
            columnClasses.add(getColumnClass(columnMarker));
        }
        return columnClasses.build();
    }

    private static Class<?> getColumnClass(ISqlExpressionMarker marker) {
        ResultType resultType = marker.getResultType();
        // An empty result type maps to Void.class, the reverse of the Void check in createMarker.
        return resultType.size() == 0
                ? Void.class
                : resultType.getOnly().toClass();
    }

    private SelectOperator getSelectQuery(ImmutableList<ColumnAssignment> selectList) {
        // GROUP BY is wrapped through SqlOperators.groupBy, and null WHERE, HAVING, limit and skip
        // are passed through as null.
        return SqlOperators.select(
            selectList,
            tableSource,
            whereCondition,
            SqlOperators.groupBy(groupBy),
            having,
            orderBy,
            distinct,
            limit,
            skip);
    }

    // Сравнение по идентичности объекта
    @Override
    public boolean equals(Object o) {
        // Identity equality: two wrappers over the same query are never equal, so each mutable
        // wrapper is a distinct key.
        return this == o;
    }

    @Override
    public int hashCode() {
        // Identity hash, consistent with equals.
        return System.identityHashCode(this);
    }
}
