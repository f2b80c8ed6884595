package com.calnelor.bi.datasource.core.bean;

/**
 * Constants keep their declaration order; inserting one shifts the ordinal() of those after it.
 */
public enum FieldType {
    TYPE_INTEGER,
    TYPE_FLOAT,
    TYPE_BOOLEAN,  // 布尔
    TYPE_STRING,   // 字符串
    TYPE_DATETIME, // 时间
    TYPE_DATE,     // 日期
    TYPE_OBJECT;   // 其他
}
