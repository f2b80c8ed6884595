/*
 * Holds one pair of join fields, left side and right side; Lombok generates accessors, both
 * constructors and a builder.
 */
package com.calnelor.bi.ultraman.utils.bean;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@Data
@Builder(toBuilder = true)
@NoArgsConstructor()
public class TableRelationJoinFieldsBean {
    /**
     * 左侧关联字段
     */
    private String leftSideField;
    /**
     * 右侧关联字段
     */
    private String rightSideField;


}
