/*
 * Lists four SQL join kinds, each pairing the join keyword text used in SQL with a display label.
 */
package com.calnelor.bi.commons.sqlparser.enums;

public enum TableRelationJoinType {
    LEFT_JOIN("LEFT JOIN", "左关联"),


    RIGHT_JOIN("RIGHT JOIN", "右关联"),
    INNER_JOIN("INNER JOIN", "内关联"),
    FULL_JOIN("FULL JOIN", "全关联");



    private String joinCode;
    private String joinName;

    TableRelationJoinType(String joinCode, String joinName) {
        this.joinCode = joinCode;
        this.joinName = joinName;
    }

    /**
     * Returns the keyword exactly as written in SQL, with a space, e.g. "LEFT JOIN", unlike the
     * constant name LEFT_JOIN.
     */
    public String getJoinCode() {
        return joinCode;
    }

    public String getJoinName() {
        return joinName;
    }
}
