package com.calnelor.bi.datasource.server.sqlgen.service;

import com.calnelor.bi.datasource.server.sqlgen.domain.FieldDefine;

import java.util.List;

import org.jooq.DSLContext;

/**
 * 表结构定义SQL生成服务
 */
public interface TableDefineService {

    /**
     * 表创建SQL语句
     */
    String tableCreateSQL(DSLContext dsl, String realTableName, List<FieldDefine> fields);

    /**
     * 新增字段SQL语句
     */
    String columnAddSQL(DSLContext dsl, String realTableName, FieldDefine field);

    /**
     * 删除字段SQL语句
     */
    String columnDropSQL(DSLContext dsl, String realTableName, String fieldName);

    /**
     * 修改字段名称
     */
    String columnNameModifySQL(DSLContext dsl, String realTableName, String oldFieldName, String newFieldName);

    /**
     * 修改字段类型
     */
    String columnModifySQL(DSLContext dsl, String realTableName, FieldDefine field);

    /**
     * 删除表SQL语句
     */
    String tableDropSQL(DSLContext dsl, String realTableName);
}
