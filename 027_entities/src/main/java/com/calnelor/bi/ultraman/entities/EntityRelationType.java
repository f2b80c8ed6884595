/*
 * Relation kinds, each carrying a fixed code string that codeOf maps back to its constant.
 */
package com.calnelor.bi.ultraman.entities;

public enum EntityRelationType {

    /**
     * 一对多
     */
    ONE_TO_MANY("OneToMany"),
    /**
     * 多对一
     */
    MANY_TO_ONE("ManyToOne"),
    /**
     * 多值关联某个实体
     */
    MULTI_VALUES("MultiValues"),
    /**
     * 一对一
     */
    ONE_TO_ONE("OneToOne"),
    /**
     * 多对多
     */
    MANY_TO_MANY("ManyToMany");

    private String code;

    public String getCode() {
        return code;
    }

    EntityRelationType(String code) {
        this.code = code;
    }

    /**
     * Scans constants in declaration order and compares codes ignoring case, so "onetomany" gives
     * ONE_TO_MANY; an unknown or null code yields null rather than an exception.
     */
    public static EntityRelationType codeOf(String code) {
        for (EntityRelationType value : EntityRelationType.values()) {
            if (value.getCode().equalsIgnoreCase(code)) {
                return value;
            }
        }
        return null;
    }
}
