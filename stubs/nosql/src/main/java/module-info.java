/**
 * Stand-in for the module com._1c.dmf.nosql, which can't be had.
 */
module com._1c.dmf.nosql {
    requires transitive com.google.common;
    requires transitive streamsupport;
    requires transitive com.e1c.annotations;
}
