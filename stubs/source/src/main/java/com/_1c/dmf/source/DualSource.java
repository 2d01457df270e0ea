package com._1c.dmf.source;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: one row without columns.
 */
public final class DualSource extends Source {

    DualSource() {
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass();
    }

    @Override
    public int hashCode() {
        return getClass().getName().hashCode();
    }
}
