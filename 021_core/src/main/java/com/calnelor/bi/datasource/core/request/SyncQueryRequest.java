/*
 * Lombok bean carrying a data source id, query text, parameters and max_age.
 */
package com.calnelor.bi.datasource.core.request;

import lombok.Data;

@Data
public class SyncQueryRequest {
    private String dataSourceId;

    private String queryText;

    private Object[] params;

    private long max_age = 1l;


    /**
     * True when max_age is zero or negative; the default of 1 gives false.
     */
    public boolean isForceRefresh() {
        return max_age <= 0;
    }
}
