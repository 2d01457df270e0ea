/**
 * Stand-in for the module com.e1c.annotations, which can't be had: the nullness annotations that the
 * project uses.
 */
module com.e1c.annotations {
    exports com.e1c.annotations;
}
