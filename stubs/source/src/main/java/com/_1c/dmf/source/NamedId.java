package com._1c.dmf.source;

import com.google.common.base.Preconditions;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: an id that compares by its class
 * and name.
 */
abstract class NamedId {

    private final String name;

    NamedId(String name) {
        this.name = Preconditions.checkNotNull(name, "name must not be null");
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass() && name.equals(((NamedId) obj).name);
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
