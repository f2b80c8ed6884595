/*
 * Lombok's @Data gives accessors for an asynchronous query's data source, text, task id and
 * parameters.
 */
package com.calnelor.bi.datasource.core.bean;

import lombok.Data;

@Data
public class ASyncQueryParam {

    private String dataSourceId;

    private String queryText;

    private String taskId;

    private Object[] params;
}
