/*
 * Current field type list, each constant holding a capitalised code and a Chinese description;
 * UltramanField stores its type as one of these and derives its default length from it.
 */
package com.calnelor.bi.ultraman.entities;

/**
 * 字段类型
 *
 */
public enum UltramanFieldTypeV2 {

    /**
     * 字符串类型
     */
    STRING("String", "字符串类型"),
    /**
     * 字符串集合类型
     */
    STRINGS("Strings", "字符串集合类型"),
    /**
     * 数值类型
     */
    LONG("Long", "数值类型"),
    /**
     * 小数类型
     */
    DECIMAL("Decimal", "小数类型"),
    /**
     * 布尔类型
     */
    BOOLEAN("Boolean", "布尔类型"),
    /**
     * 时间类型
     */
    DATETIME("DateTime", "时间类型"),
    /**
     * 枚举类型
     */
    ENUM("Enum", "枚举类型");

    private String code;
    private String desc;

    public String getDesc() {
        return desc;
    }

    UltramanFieldTypeV2(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * Matches ignoring case, so lowercase codes such as "datetime" still resolve to DATETIME;
     * returns null when nothing matches, including for a null code.
     */
    public static UltramanFieldTypeV2 codeOf(String code) {
        for (UltramanFieldTypeV2 value : UltramanFieldTypeV2.values()) {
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
