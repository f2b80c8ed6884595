package com.calnelor.bi.datasource.core.request;

import lombok.Data;

@Data
public class AsyncExportRequest {
	private String fileName;//"文件名称",
	private String filePath;//"文件所在服务器地址",
	private String downLink;//"下载链接",
	private String querySql;//"查询语句",
	private String modelId;//"数据集id",
	private String downloadUser;//"发起导出用户",
	private String downloadEmail;//mail,
	private int downloadCode;//code,
	/**
	 * When left unset, taskStatus is 0, which is the same value the note gives for a file that was
	 * not produced.
	 */
	private int taskStatus;//"文件生成状态：1成功0消失",
	private String platformCode;//"平台编号",
	private String queryMeasures;// "导出指标字段"
	private String queryCondition;// "查询条件"
	private String downloadName;
	private String belongDatabase;
}
