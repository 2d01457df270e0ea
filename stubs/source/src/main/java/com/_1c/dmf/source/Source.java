package com._1c.dmf.source;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: a source of rows. Concrete
 * sources are immutable values built by {@link Sources}; callers tell them apart with instanceof.
 */
public abstract class Source {

    protected Source() {
    }
}
