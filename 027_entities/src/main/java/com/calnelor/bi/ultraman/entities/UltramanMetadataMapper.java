package com.calnelor.bi.ultraman.entities;

import java.util.List;

/**
 * 奥特曼的字段元素映射至不同存储格式下的“字段元素”
 */
public interface UltramanMetadataMapper {
    /**
     * 应用的表存储类型
     * @return 表存储类型
     */
    StorageType storageType();

    /**
     * 创建表DDL
     *
     * @param tableName     表
     * @param ultramanFields 字段集合
     * @param uniques 唯一键
     * @return 建表语句
     */
    String tableCreateSQL(String tableName, List<UltramanField> ultramanFields, List<String[]> uniques);

    /**
     * Builds a table from column metadata instead of field definitions, so no unique keys or
     * defaults are part of it.
     */
    String tmpTableCreateSQL(String tableName, List<FieldMeta> fields);


    /**
     * 表删除
     *
     * @param tableName     表名
     */
    String tableDropIfExistsSQL(String tableName);

    /**
     * 添加字段语句
     *
     * @param tableName      表
     * @param ultramanField  列名
     */
    String columnAddSQL(String tableName, UltramanField ultramanField);

    /**
     * 修改字段精度 类型 等等
     *
     * @param tableName      表
     * @param ultramanField  列定义
     */
    String columnModifySQL(String tableName, UltramanField ultramanField);

    /**
     * 字段命名
     *
     * @param tableName    表
     * @param oldColumnName    列
     * @param newColumnName    新列
     */
    String columnNameModifySQL(String tableName, String oldColumnName, String newColumnName);

    /**
     * 删除字段
     *
     * @param tableName   表
     * @param columnName  删除列
     */
    String columnDropSQL(String tableName, String columnName);

    String tableCommentSQL(String tableName, String comment);

    String columnCommentSQL(String tableName, String fieldName, String comment);

    /**
     * The query returns a count that is zero when the table is absent.
     */
    String tableExistsSQL(String tableName);

    /**
     * Each result row describes one column, aliased as fieldName, fieldType and the like so it can
     * be read as column metadata.
     */
    String tableMetadataSQL(String tableName);

    /**
     * Returns the statement that alters the column when the stored definition is narrower than the
     * field, or null when nothing needs to change.
     */
    String compareField(String tableName, UltramanField ultramanField, FieldMeta meta);
}
