/*
 * Pairs a query hash with a data source id, with Lombok-generated accessors.
 */
package com.calnelor.bi.datasource.core.bean;

import lombok.Data;

@Data
public class SyncQueryHashParam {

    private String queryHash;

    private String dataSourceId;
}
