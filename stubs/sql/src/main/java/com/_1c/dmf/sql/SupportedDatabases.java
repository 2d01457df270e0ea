package com._1c.dmf.sql;

import com._1c.dmf.common.DatabaseType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: the database types whose SQL has the
 * annotated expression class.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SupportedDatabases {

    DatabaseType[] value();
}
