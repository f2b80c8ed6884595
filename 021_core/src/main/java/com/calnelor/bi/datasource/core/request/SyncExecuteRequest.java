/*
 * Lombok-generated bean carrying a data source id, execute text and parameters.
 */
package com.calnelor.bi.datasource.core.request;

import lombok.Data;

@Data
public class SyncExecuteRequest {
    private String dataSourceId;

    private String executeText;

    private Object[] params;

}
