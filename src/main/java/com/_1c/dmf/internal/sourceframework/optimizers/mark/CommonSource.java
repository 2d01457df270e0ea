package com._1c.dmf.internal.sourceframework.optimizers.mark;

import com._1c.dmf.internal.sourceframework.optimizers.ISqlExpressionMarker;
import com._1c.dmf.internal.sourceframework.optimizers.SqlSourceWrapper;
import com._1c.dmf.source.SourceIdentifier;
import com.e1c.annotations.Nullable;

import java.util.Arrays;
import java.util.Collection;

/**
 * Вспомогательный класс для определения общего источника у аргументов к SQL функции, когда
 * рассматриваемые аргументы могут быть внешними источниками
 */
public final class CommonSource {
    /**
     * Является ли общий источник у аргументов функции общим
     */
    private final boolean commonSource;
    /**
     * Если общий источник является общим (commonSource == true), то здесь будет общий источник у аргументов функции,
     * в противном случае здесь будет null (когда функция зависит от нескольких источников)
     */
    @Nullable
    private final SqlSourceWrapper sqlSource;

    private CommonSource(boolean commonSource, @Nullable SqlSourceWrapper sqlSource) {
        this.commonSource = commonSource;
        this.sqlSource = sqlSource;
    }

    /**
     * @return Является ли общий источник у аргументов функции общим
     */
    public boolean isCommonSource() {
        return commonSource;
    }

    /**
     * @return Если общий источник является общим (commonSource == true), то здесь будет общий источник у аргументов
     *     функции, в противном случае здесь будет null (когда функция зависит от нескольких источников)
     */
    @Nullable
    public SqlSourceWrapper getSqlSource() {
        return sqlSource;
    }

    /**
     * @return Общий источник по аргументам markers
     */
    public static CommonSource getCommonSource(
            SourceIdentifier externalSourceAlias, ISqlExpressionMarker... markers) {
        // Varargs form; it wraps the array in a list view and applies the same rules as the
        // collection overload.
        return getCommonSource(externalSourceAlias, Arrays.asList(markers));
    }

    /**
     * @return Общий источник по аргументам markers
     */
    public static CommonSource getCommonSource(
            SourceIdentifier externalSourceAlias,
            Collection<ISqlExpressionMarker> markers) {
        // Stays null until a marker with a non-external source is seen; if none is, the result is
        // common with a null source, so an empty or all-null argument list counts as common.
        SqlSourceWrapper commonSqlSource = null;
        for (ISqlExpressionMarker marker : markers) {
            // нас не интересуют неизвестные параметры в запросе или аргументы, которые не могут зависеть от источника
            if (marker == null || marker.getSqlSource() == null || marker.getSqlSource().getAlias()
                    .equals(externalSourceAlias)) {
                continue;
            }
            if (commonSqlSource == null) {
                commonSqlSource = marker.getSqlSource();
            } else if (commonSqlSource != marker.getSqlSource()) {
                // слишком много источников, дальше искать бессмысленно
                return new CommonSource(false, null);
            }
        }
        // Reached only when every counted marker shares one source instance, or when none was
        // counted at all.
        return new CommonSource(true, commonSqlSource);
    }
}
