/*
 * Declares one Spring-mapped POST operation that takes an AsyncExportRequest as a JSON body and
 * answers with a boolean.
 */
package com.calnelor.bi.datasource.core;

import com.calnelor.bi.datasource.core.request.AsyncExportRequest;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

public interface DataSourceExcelExportAsyncService {
	// 提交任务
	@PostMapping(value = "/pentaho/datasource/v1/submit-export-task",consumes = "application/json")
	boolean submit (@RequestBody AsyncExportRequest asyncExportRequest);
}
