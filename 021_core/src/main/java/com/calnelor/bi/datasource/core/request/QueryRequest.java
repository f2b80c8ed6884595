/*
 * JSON query body for async execute and sync query; max_age defaults to 1.
 */
package com.calnelor.bi.datasource.core.request;

import lombok.Data;

@Data
public class QueryRequest {
    private String dataSourceId;
    private String queryText;
    private String taskId;
    private Object[] params;
    private long max_age = 1;
}
