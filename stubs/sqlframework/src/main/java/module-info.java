/**
 * Stand-in for the module com._1c.dmf.sqlframework, which can't be had: executors of the SQL tree,
 * the visitors of the tree, and one executor that runs it on PostgreSQL over JDBC.
 */
module com._1c.dmf.sqlframework {
    requires transitive com._1c.dmf.sql;
    requires transitive com.e1c.g5i18n;
    requires java.sql;
    requires org.postgresql.jdbc;

    exports com._1c.dmf.sqlframework;
    exports com._1c.dmf.sqlframework.postgresql;
    exports com._1c.dmf.sqlframework.visitor;
}
