/*
 * Serializable Excel export request holding download name, data source id, query and number field
 * names, with Lombok-generated accessors.
 */
package com.calnelor.bi.datasource.core.request;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class ExcelExportRequest implements Serializable {
	private static final long serialVersionUID = 4231470537467689793L;
	private String downloadName;//: name 下载文件名称
	private String datasourceId;//: datasourceId,
	private String queryStatement;//: querySql,
	private List<String> numberFields;//: numberFields
}
