/*
 * Deprecated list of field types, each pairing a lowercase code with a Chinese description;
 * UltramanFieldTypeV2 holds a different set, with DECIMAL and DATETIME in place of SERIAL_NO,
 * TIMESTAMP and DOUBLE.
 */
package com.calnelor.bi.ultraman.entities;

/**
 * 字段类型
 *
 */
@Deprecated
public enum UltramanFieldType {
    /**
     * 字符串
     */
    STRING("string", "字符串"),
    /**
     * 字符串集合
     */
    STRINGS("strings", "字符串集合"),
    /**
     * 数字
     */
    LONG("long", "数字"),
    /**
     * 奥特曼序列类型
     */
    SERIAL_NO("serialNo", "奥特曼序列类型"),
    /**
     * 时间戳
     */
    TIMESTAMP("timestamp", "时间戳"),
    /**
     * 枚举
     */
    ENUM("enum", "枚举"),
    /**
     * 浮点型
     */
    DOUBLE("double", "浮点型"),
    /**
     * 布尔值
     */
    BOOLEAN("boolean", "布尔值");
    private String code;
    private String desc;

    public String getDesc() {
        return desc;
    }

    UltramanFieldType(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * Case-insensitive linear lookup by code; a null or unmatched code returns null, so callers
     * must check the result.
     */
    public static UltramanFieldType codeOf(String code) {
        for (UltramanFieldType value : UltramanFieldType.values()) {
            if (value.getCode().equalsIgnoreCase(code)) {
                return value;
            }
        }
        return null;
    }

    public String getCode(){
        return code;
    }

}
