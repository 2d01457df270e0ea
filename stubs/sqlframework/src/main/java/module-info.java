/**
 * Stand-in for the module com._1c.dmf.sqlframework, which can't be had.
 */
module com._1c.dmf.sqlframework {
    requires transitive com._1c.dmf.sql;
    requires java.sql;
    requires org.postgresql.jdbc;
}
