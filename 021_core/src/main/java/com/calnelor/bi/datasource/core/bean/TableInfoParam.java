/*
 * Bundles a data source id, a pattern string and a types array, with Lombok-generated accessors.
 */
package com.calnelor.bi.datasource.core.bean;

import lombok.Data;

@Data
public class TableInfoParam {

    private String datasourceId;

    private String pattern;

    private String[] types;

}
