/*
 * Mutable Lombok holder pairing a field name with a select-method string, both null until set,
 * with generated accessors and equality.
 */
package com.calnelor.bi.datasource.server.vo.datasources;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * <p>Description: DatasourceInstanceTableHeadVo 远程数据源表头字段信息</p>
 *
 */

@ToString
@EqualsAndHashCode
@Getter @Setter
public class DatasourceInstanceTableHeadVo {

    private String fieldName;

    private String selectMethod;
}
