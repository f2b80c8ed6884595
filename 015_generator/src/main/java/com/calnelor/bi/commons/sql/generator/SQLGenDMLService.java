package com.calnelor.bi.commons.sql.generator;

import com.calnelor.bi.commons.sql.generator.conditions.SQLCondition;
import com.calnelor.bi.commons.sql.generator.fields.FieldValue;

import java.util.List;

/**
 * @description 生成SQL语句DML规范
 */
public interface SQLGenDMLService {

    /**
     * 生成记录条数SQL
     * @param dialect 数据库方言
     * @param tableName 表名
     * @param conditions 查询条件集合
     * @return 记录条数SQL
     */
    String recordExistsSQL(String dialect, String tableName, List<SQLCondition> conditions);

    /**
     * 生成记录插入SQL
     * @param dialect 数据库方言
     * @param tableName 表名
     * @param fieldValues 插入字段值
     * @return 记录插入SQL
     */
    String recordInsertSQL(String dialect, String tableName, List<FieldValue> fieldValues);

    /**
     * 生成记录更新SQL
     * @param dialect 数据库方言
     * @param tableName 表名
     * @param fieldValues 更新字段值
     * @param conditions 更新条件集合
     * @return 记录更新SQL
     */
    String recordUpdateSQL(String dialect, String tableName, List<FieldValue> fieldValues, List<SQLCondition> conditions);
}
