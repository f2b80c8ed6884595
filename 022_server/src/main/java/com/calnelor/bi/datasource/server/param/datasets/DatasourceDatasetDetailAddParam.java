/*
 * Request data for adding tables, views or free tables from one datasource instance to a dataset.
 */
package com.calnelor.bi.datasource.server.param.datasets;

import com.calnelor.bi.datasource.server.vo.datasources.TableVo;

import java.util.List;

import javax.validation.constraints.NotEmpty;

import lombok.Data;

/**
 * Lombok generates the accessors; the getter for the boolean field is isAll().
 */
@Data
public class DatasourceDatasetDetailAddParam {
    /**
     * 是否选择所有
     */
    private boolean all;

    /**
     * 数据库实例ID
     */
    @NotEmpty(message = "数据库实例不能为空")
    private String datasourceInstanceId;

    /**
     * 新增的表、视图、自由表
     */
    private List<TableVo> details;


}
