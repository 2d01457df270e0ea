/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: the source model (sources,
 * expressions, aggregates, result types, identifiers, rows).
 */
module com._1c.dmf.source {
    requires transitive com._1c.dmf.sql;
    requires transitive com._1c.dmf.common;
    requires transitive com.google.common;
    requires transitive streamsupport;
    requires transitive org.threeten.bp;
    requires transitive com.e1c.annotations;

    exports com._1c.dmf.source;
    exports com._1c.dmf.source.aggregate;
    exports com._1c.dmf.source.expression;
}
