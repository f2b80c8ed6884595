/*
 * Input for creating a dataset entry; Lombok generates accessors, and @NotEmpty marks each field
 * invalid when it is null or a zero-length string.
 */
package com.calnelor.bi.datasource.server.param.datasets;

import javax.validation.constraints.NotEmpty;
import lombok.Data;

@Data
public class DatasourceDatasetDetailCreateParam {

  @NotEmpty(message = "数据库实例不能为空")
  private String datasourceInstanceId;

  @NotEmpty(message = "表真实名称不能为空")
  private String tableRealName;

  @NotEmpty(message = "数据集名称不能为空")
  private String tableShowName;
}
