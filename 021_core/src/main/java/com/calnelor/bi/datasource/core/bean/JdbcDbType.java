/*
 * Pairs each JDBC database kind with a type key and a dialect name, both fixed per constant and
 * read through the two getters.
 */
package com.calnelor.bi.datasource.core.bean;

/**
 * jdbc数据库类型
 *
 */
public enum JdbcDbType
{
    HSQL("hsql", "HSQLDB"),
    /**
     * Most constants use the dialect "DEFAULT"; only HSQL, the two PostgreSQL entries, MYSQL,
     * MARIADB and DERBY carry their own.
     */
    DB2("db2","DEFAULT"),
    POSTGRESQL("postgresql","POSTGRES"),
    /**
     * GREENPLUMN has the same key and dialect as POSTGRESQL, so neither value can tell the two
     * apart.
     */
    GREENPLUMN("postgresql","POSTGRES"),
    SYBASE("sybase","DEFAULT"),
    SQL_SERVER("sqlserver","DEFAULT"),
    ORACLE("oracle","DEFAULT"),
    /**
     * This key is mixed case unlike the rest, so a case-sensitive match must use "AliOracle"
     * exactly.
     */
    ALI_ORACLE("AliOracle","DEFAULT"),
    MYSQL("mysql","MYSQL"),
    MARIADB("mariadb","MARIADB"),
    DERBY("derby","DERBY"),
    HBASE("hbase","DEFAULT"),
    HIVE("hive","DEFAULT"),
    H2("h2","DEFAULT"),
    DM("dm","DEFAULT"),
    KINGBASE("kingbase","DEFAULT"),
    GBASE("gbase","DEFAULT"),
    XUGU("xugu","DEFAULT"),
    OCEANBASE("oceanbase","DEFAULT"),
    INFORMIX("informix","DEFAULT"),
    ODPS("odps","DEFAULT"),
    TERADATA("teradata","DEFAULT"),
    LOG4JDBC("log4jdbc","DEFAULT"),
    PHOENIX("phoenix","DEFAULT"),
    ENTERPRISEDB("edb","DEFAULT"),
    KYLIN("kylin","DEFAULT"),
    SQLITE("sqlite","DEFAULT"),
    ALIYUN_ADS("aliyun_ads","DEFAULT"),
    ALIYUN_DRDS("aliyun_drds","DEFAULT"),
    PRESTO("presto","DEFAULT"),
    ELASTIC_SEARCH("elastic_search","DEFAULT"),
    CLICKHOUSE("clickhouse","DEFAULT");

    private String dbType;

    private String dialect;

    JdbcDbType(String dbType,String dialect)
    {
        this.dbType = dbType;
        this.dialect = dialect;
    }

    public String getDbType()
    {
        return this.dbType;
    }

    public String getDialect()
    {
        return this.dialect;
    }


}
