package com._1c.dmf.sqlframework;

/**
 * Stand-in for the module com._1c.dmf.sqlframework, which can't be had: MS SQL Server versions, in
 * release order.
 */
public enum MsSqlVersion implements IDbmsVersion {
    MSSQL2008, MSSQL2012, MSSQL2014, MSSQL2016, MSSQL2017, MSSQL2019, MSSQL2022
}
