/*
 * Lombok-generated bean pairing a query hash with a data source id.
 */
package com.calnelor.bi.datasource.core.request;

import lombok.Data;

@Data
public class SyncQueryHashRequest {
    private String queryHash;

    private String dataSourceId;

}
