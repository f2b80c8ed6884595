/*
 * Holds a synchronous query's data source, text and parameters, plus a needCache flag.
 */
package com.calnelor.bi.datasource.core.bean;

import lombok.Data;

@Data
public class SyncQueryParam {

    private String dataSourceId;

    private String queryText;

    private Object[] params;

    private boolean needCache;
}
