/**
 * Stand-in for the module com._1c.dmf.nosql, which can't be had: NoSQL store interfaces, filter
 * expressions and one working store kept in memory.
 */
module com._1c.dmf.nosql {
    requires transitive com.google.common;
    requires transitive streamsupport;
    requires transitive com.e1c.annotations;

    exports com._1c.dmf.nosql;
    exports com._1c.dmf.nosql.expression;
    exports com._1c.dmf.nosql.memory;
}
