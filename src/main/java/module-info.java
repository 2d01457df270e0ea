/**
 * Declares the module's dependencies, passing on the source, sqlframework and nosql modules
 * transitively, exports three public packages, and opens the internal package for reflection only
 * to the i18n module.
 */
module com._1c.dmf.sourceframework {
    requires org.slf4j;
    requires com.fasterxml.jackson.core;
    requires com.fasterxml.jackson.databind;
    requires com.e1c.g5i18n;
    requires com.e1c.g5rt.bytes;
    requires com.e1c.g5rt.utils.common;
    requires transitive com._1c.dmf.nosql;
    requires transitive com._1c.dmf.source;
    requires transitive com._1c.dmf.sqlframework;

    exports com._1c.dmf.sourceframework;
    exports com._1c.dmf.sourceframework.settings;
    exports com._1c.dmf.sourceframework.visitor;

    opens com._1c.dmf.internal.sourceframework to com.e1c.g5i18n;
}
