package com.calnelor.bi.commons.sql.generator;

import com.calnelor.bi.commons.sql.generator.fields.FieldMeta;

import java.util.List;

/**
 * @description 生成SQL语句DDL规范
 */
public interface SQLGenDDLService {
    /**
     * 生成创建表SQL
     * @param dialect 数据库方言
     * @param tableName 表名
     * @param fieldMetas 字段集合
     * @param uniqueKeyGroups 联合唯一键组
     * @return 创建表SQL
     */
    String tableCreateSQL(String dialect, String tableName, List<FieldMeta> fieldMetas, List<String[]> uniqueKeyGroups);

    /**
     * 生成添加表字段SQL
     * @param dialect 数据库方言
     * @param tableName 表名
     * @param fieldMeta 字段信息
     * @return 添加表字段SQL
     */
    String columnAddSQL(String dialect, String tableName, FieldMeta fieldMeta);

    /**
     * 生成删除表字段SQL
     * @param dialect 数据库方言
     * @param tableName 表名
     * @param columnName 字段名
     * @return 删除表字段SQL
     */
    String columnDropSQL(String dialect, String tableName, String columnName);

    /**
     * 生成修改表字段名SQL
     * @param dialect 数据库方言
     * @param tableName 表名
     * @param oldColumnName 旧字段名
     * @param newColumnName 新字段名
     * @return 修改表字段名SQL
     */
    String columnNameModifySQL(String dialect, String tableName, String oldColumnName, String newColumnName);

    /**
     * 生成修改表字段信息SQL
     * @param dialect 数据库方言
     * @param tableName 表名
     * @param fieldMeta 字段信息
     * @return 修改表字段信息SQL
     */
    String columnModifySQL(String dialect, String tableName, FieldMeta fieldMeta);

    /**
     * 生成删除表SQL
     * @param dialect 数据库方言
     * @param tableName 表名
     * @return 删除表SQL
     */
    String tableDropSQL(String dialect, String tableName);

    /**
     * 生成添加表注释SQL
     * @param dialect 数据库方言
     * @param tableName 表名
     * @param tableComment 表注释
     * @return 添加表注释SQL
     */
    String tableCommentSQL(String dialect, String tableName, String tableComment);

    /**
     * 生成添加表字段注释SQL
     * @param dialect 数据库方言
     * @param tableName 表名
     * @param fieldName 字段名
     * @param fieldComment 字段注释
     * @return 添加表字段注释SQL
     */
    String columnCommentSQL(String dialect, String tableName, String fieldName, String fieldComment);
}
