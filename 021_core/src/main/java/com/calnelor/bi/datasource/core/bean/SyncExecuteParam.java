/*
 * Carries a data source id, statement text and parameters, with Lombok-generated accessors.
 */
package com.calnelor.bi.datasource.core.bean;

import lombok.Data;

@Data
public class SyncExecuteParam {

    private String dataSourceId;

    private String executeText;

    private Object[] params;

}
