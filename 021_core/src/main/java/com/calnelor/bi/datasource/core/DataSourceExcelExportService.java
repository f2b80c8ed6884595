package com.calnelor.bi.datasource.core;

import com.calnelor.bi.datasource.core.request.ExcelExportRequest;
import com.calnelor.bi.datasource.core.response.ExcelExportResponse;
import com.calnelor.bi.datasource.core.response.ExportOnlineStateResponse;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * excel 导出
 *
 */
public interface DataSourceExcelExportService {
	// 导出 下载链接
	@PostMapping(value = "/pentaho/datasource/v1/excel-export",consumes = "application/json")
	ExcelExportResponse export (@RequestBody ExcelExportRequest exportRequest);
	// 提交异步导出任务
	@PostMapping(value = "/pentaho/datasource/v1/export/submit",consumes = "application/json")
	ExportOnlineStateResponse submitOnlineExport(@RequestBody ExcelExportRequest submitOnlineExportRequest);
	// 获取在线导出任务状态
	@GetMapping("/pentaho/datasource/v1/export/{job-id}/status")
	ExportOnlineStateResponse status(@PathVariable(value = "job-id") String jobId);
	// 根据 jobid 下载数据
	@GetMapping("/pentaho/datasource/v1/export/{job-id}/file")
	void download(HttpServletResponse response, @PathVariable(value = "job-id") String jobId);
}
