package com.calnelor.bi.datasource.server.bean;

/**
 * joinCode is the SQL join keyword text; joinName is the Chinese display label.
 */
public enum TableRelationJoinType {
    LEFT_JOIN("LEFT JOIN", "左关联"),
    RIGHT_JOIN("RIGHT JOIN", "右关联"),
    INNER_JOIN("INNER JOIN", "内关联");

    TableRelationJoinType(String joinCode, String joinName) {
        this.joinCode = joinCode;
        this.joinName = joinName;
    }

    private String joinCode;
    private String joinName;

    public String getJoinCode() {
        return joinCode;
    }

    public String getJoinName() {
        return joinName;
    }
}
