package com._1c.dmf.sql;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: the JSON form of an assertion
 * message, {@code {"message": "..."}}.
 */
public class AssertionErrorData {

    public String message;
}
