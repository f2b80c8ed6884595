/*
 * Request data for saving a join between a left and a right table of one datasource instance,
 * including the join type and the fields that link them.
 */
package com.calnelor.bi.datasource.server.param.tablerelations;

import com.calnelor.bi.datasource.server.bean.TableRelationJoinFieldsBean;

import java.util.List;

import lombok.Data;

/**
 * 保存表关系参数类
 *
 */
@Data
public class TableRelationSaveParam {
    private String datasourceInstanceId;

    private String leftSideTable;

    private String rightSideTable;

    private String joinType;

    private List<TableRelationJoinFieldsBean> joinFields;
}
