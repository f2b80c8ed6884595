/*
 * Enum of two comparison operators, each carrying a Chinese description that getDescription
 * returns.
 */
package com.calnelor.bi.commons.sql.generator.conditions;

public enum ConditionOperator {
    /** 等于 */
    equal("等于"),
    /** 不等于 */
    notEqual("不等于");

    /**
     * Set only by the constructor, and no setter exists, so each constant keeps the description
     * given in its declaration.
     */
    private String description;

    public String getDescription() {
        return description;
    }

    ConditionOperator(String description) {
        this.description = description;
    }
}
