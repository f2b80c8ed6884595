package com.calnelor.bi.datasource.client;

import com.calnelor.bi.datasource.core.DataSourceExcelExportService;

import org.springframework.cloud.openfeign.FeignClient;

/**
 * Methods come from DataSourceExcelExportService; the base URL is read from
 * feign.client.config.datasource.url.
 */
@FeignClient(name = "DataSourceExcelExportServiceImpl", url = "${feign.client.config.datasource.url}")
public interface DataSourceExcelExportServiceImpl extends DataSourceExcelExportService {
}
