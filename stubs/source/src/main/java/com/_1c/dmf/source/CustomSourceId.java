package com._1c.dmf.source;

import com.google.common.base.Preconditions;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: the id of a caller-provided
 * custom source connection. Ids compare by name.
 */
public final class CustomSourceId {

    private final String name;

    private CustomSourceId(String name) {
        this.name = Preconditions.checkNotNull(name, "name must not be null");
    }

    public static CustomSourceId of(String name) {
        return new CustomSourceId(name);
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CustomSourceId && name.equals(((CustomSourceId) obj).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
