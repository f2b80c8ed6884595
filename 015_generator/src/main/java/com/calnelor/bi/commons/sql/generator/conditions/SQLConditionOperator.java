/*
 * Lists the comparison operators used by SQLCondition. Each carries a Chinese description returned
 * by getDescription.
 */
package com.calnelor.bi.commons.sql.generator.conditions;

public enum SQLConditionOperator {
    equal("等于"),
    notEqual("不等于");

    private String description;

    public String getDescription() {
        return description;
    }

    SQLConditionOperator(String description) {
        this.description = description;
    }
}
