/*
 * Lombok data holder pairing a table's real and shown names with its id, mstId and datasource
 * instance id.
 */
package com.calnelor.bi.datasource.server.dto.datasets;

import lombok.Data;

@Data
public class DatasourceDatasetDetailDto {

  private long id;

  private String mstId;

  private String datasourceInstanceId;

  private String tableRealName;

  private String tableShowName;

}
