package com.calnelor.bi.datasource.server.sqlgen.domain;

import lombok.Data;

/**
 * 字段值描述对象
 */
@Data
public class FieldValueBean {

    /**
     * 字段真实名称
     */
    private String fieldRealName;

    /**
     * 字段类型
     */
    private String fieldType;

    /**
     * 字段值
     */
    private String fieldValue;

    /**
     * 数据格式
     */
    private String dataFormat;

}
