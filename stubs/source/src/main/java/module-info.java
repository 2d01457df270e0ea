/**
 * Stand-in for the module com._1c.dmf.source, which can't be had.
 */
module com._1c.dmf.source {
    requires transitive com._1c.dmf.sql;
}
