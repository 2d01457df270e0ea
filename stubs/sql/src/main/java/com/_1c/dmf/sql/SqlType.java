package com._1c.dmf.sql;

import com._1c.dmf.common.DatabaseType;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Ints;

import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: an SQL data type, a name with its
 * parameters (length, precision, scale) for one database type, or for all when the database type is
 * null (the types of {@link com._1c.dmf.sql.types.CommonTypes}).
 */
public class SqlType {

    @Nullable
    private final DatabaseType databaseType;
    private final String name;
    private final ImmutableList<Integer> parameters;

    public SqlType(@Nullable DatabaseType databaseType, String name, int... parameters) {
        this.databaseType = databaseType;
        this.name = Preconditions.checkNotNull(name, "name must not be null");
        this.parameters = ImmutableList.copyOf(Ints.asList(parameters));
    }

    @Nullable
    public DatabaseType getDatabaseType() {
        return databaseType;
    }

    public String getName() {
        return name;
    }

    public ImmutableList<Integer> getParameters() {
        return parameters;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        SqlType other = (SqlType) o;
        return databaseType == other.databaseType && name.equals(other.name) && parameters.equals(other.parameters);
    }

    @Override
    public int hashCode() {
        return Objects.hash(databaseType, name, parameters);
    }

    @Override
    public String toString() {
        return parameters.isEmpty() ? name : name + parameters;
    }
}
