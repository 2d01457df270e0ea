/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: the SQL syntax tree (expressions,
 * statements, identifiers, types per database) and the rows a query gives.
 */
module com._1c.dmf.sql {
    requires transitive com._1c.dmf.common;
    requires transitive org.threeten.bp;

    exports com._1c.dmf.sql;
    exports com._1c.dmf.sql.expressions;
    exports com._1c.dmf.sql.operators;
    exports com._1c.dmf.sql.types;
    exports com._1c.dmf.sql.types.dbeng;
    exports com._1c.dmf.sql.types.mssql;
    exports com._1c.dmf.sql.types.postgresql;
    exports com._1c.dmf.sql.types.sqlite;
}
