/*
 * Describes one field of a user-defined dynamic form by its name, type and data format.
 */
package com.calnelor.bi.datasource.server.param.userdataforms;

import io.swagger.annotations.ApiParam;

import lombok.Data;

@Data
public class DynamicFormFieldBean {
    private String fieldName;
    private String fieldType;
    @ApiParam("数据格式:1.为string时,则为字符串长度;2.为number时,则为字符串精度,整型精度为0;3.为date时,则为日期格式")
    private String dataFormat;
}
