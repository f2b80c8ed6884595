/*
 * Pairs a left-side and a right-side field name for one join condition.
 */
package com.calnelor.bi.datasource.server.bean;

import lombok.Data;

@Data
public class TableRelationJoinFieldsBean {
    private String leftSideField;
    private String rightSideField;
}
