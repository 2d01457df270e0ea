/**
 * Stand-in for the module com._1c.dmf.common, which can't be had.
 */
module com._1c.dmf.common {
    requires transitive com.google.common;
    requires transitive streamsupport;
    requires transitive com.e1c.annotations;

    exports com._1c.dmf.common;
    exports com._1c.dmf.common.collect;
    exports com._1c.dmf.common.evaluation;
}
