/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had.
 */
module com._1c.dmf.sql {
    requires transitive com._1c.dmf.common;
    requires transitive org.threeten.bp;

    exports com._1c.dmf.sql;
    exports com._1c.dmf.sql.operators;
}
