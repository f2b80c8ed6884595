/*
 * Holds the metadata of one field (name, comment, type, format, position number, auto-increment,
 * default value and primary flag) with Lombok-generated accessors.
 */
package com.calnelor.bi.commons.sql.generator.fields;

import lombok.Builder;
import lombok.Data;

/**
 * toBuilder() starts a new builder already filled with this instance's values, so a changed copy
 * can be built while this one stays unchanged.
 */
@Builder(toBuilder = true)
@Data
public class FieldInfoBuilder {
    private String fieldName;
    private String fieldComment;
    private String fieldType;
    private String dataFormat;
    private int columnNo;
    /** 是否是AUTO_INCREMENT */
    private boolean autoIncrement;
    /** 默认值 */
    private Object defaultValue;
    private boolean primaryFlag;
}
