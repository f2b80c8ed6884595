/*
 * Holds one column's definition (name, comment, type, numeric format, key and auto-increment
 * flags, position, default), passed in lists or singly to the table-structure SQL methods.
 */
package com.calnelor.bi.datasource.server.sqlgen.domain;

import lombok.Data;

/**
 * Lombok generates accessors; the primitive boolean flags get isPrimaryFlag and isAutoIncrement
 * getters.
 */
@Data
public class FieldDefine {

    /**
     * 字段名称
     */
    private String fieldName;

    /**
     * 字段注释
     */
    private String fieldComment;

    /**
     * 数据类型
     */
    private String fieldType;

    /**
     * 数值字段格式
     */
    private String dataFormat;

    /**
     * 是否是主键
     */
    private boolean primaryFlag;

    /**
     * 字段顺序号
     */
    private int columnNo;

    /**
     * 是否自增列
     */
    private boolean autoIncrement;

    /**
     * 默认值
     */
    private Object defaultValue;
}
