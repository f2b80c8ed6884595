package com.calnelor.bi.commons.jooq.bean;

import lombok.Data;

/**
 * Description: SqlBean 封装jooq构造的所有Sql
 */
@Data
public class SqlBean {

    private  String dataSql;

    private String countSql;

    private String summarySql;
}
