package com._1c.dmf.sql;

import java.util.Arrays;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: the base of the immutable nodes of
 * the SQL tree, equal when they are of the same class and their parts are equal.
 */
public abstract class SqlNode {

    private int hash;

    /**
     * @return the parts of this node that its equality depends on
     */
    protected abstract Object[] parts();

    @Override
    public final boolean equals(Object o) {
        return o == this || o != null && o.getClass() == getClass() && Arrays.deepEquals(parts(), ((SqlNode) o).parts());
    }

    @Override
    public final int hashCode() {
        if (hash == 0) {
            hash = getClass().getName().hashCode() * 31 + Arrays.deepHashCode(parts());
        }
        return hash;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + Arrays.deepToString(parts());
    }
}
