/*
 * Mutable dataset record holding its id, master id, instance name and real and display table
 * names; Lombok generates accessors, equality and toString.
 */
package com.calnelor.bi.datasource.server.vo.datasets;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@EqualsAndHashCode
@Getter
@Setter
public class DatasourceDatasetDetailVo {

    private long id;
    private String mstId;
    private String datasourceInstanceName;
    private String tableRealName;
    private String tableShowName;
}
