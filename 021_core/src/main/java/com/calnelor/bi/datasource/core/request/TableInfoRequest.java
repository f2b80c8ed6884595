/*
 * Lombok bean holding a data source id, a pattern and an array of type strings.
 */
package com.calnelor.bi.datasource.core.request;

import lombok.Data;

@Data
public class TableInfoRequest {
    private String datasourceId;

    private String pattern;

    private String[] types;
}
