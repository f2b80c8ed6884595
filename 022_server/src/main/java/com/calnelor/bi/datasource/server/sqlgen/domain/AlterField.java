package com.calnelor.bi.datasource.server.sqlgen.domain;

import lombok.Data;

/**
 * 修改字段描述对象
 */
@Data
public class AlterField {

    /**
     * 是否需要修改字段真实名称
     */
    private boolean needAlterFieldRealName;

    /**
     * 是否需要修改字段类型
     */
    private boolean needAlterFieldType;

    /**
     * 是否需要修改数值字段格式
     */
    private boolean needAlterDataFormat;

    /**
     * 原字段真实名称
     */
    private String oldFieldRealName;

    /**
     * 新字段描述对象
     */
    private FieldDefine newField;
}
