package com.calnelor.bi.datasource.server.service;

import com.calnelor.bi.datasource.core.request.ExcelExportRequest;
import com.calnelor.bi.datasource.core.response.ExcelExportResponse;
import com.calnelor.bi.datasource.core.response.ExportOnlineStateResponse;

import javax.servlet.http.HttpServletResponse;

/**
 * excel 导出相关接口
 */
public interface ExcelExportSyncService {


    /**
     * 导出excel文件
     * @param exportRequest
     * @return
     */
    ExcelExportResponse export(ExcelExportRequest exportRequest);

    /**
     * 提交导出任务，并返回导出状态码
     * @param exportRequest
     * @return
     */
    ExportOnlineStateResponse submitOnlineExport(ExcelExportRequest exportRequest);

    /**
     * 根据接口返回的导出任务id查询导出状态
     * @param taskId
     * @return
     */
    ExportOnlineStateResponse status(String taskId);

    /**
     *根据接口返回的导出任务id下载导出文件
     * @param response
     * @param taskId
     */
    void download(HttpServletResponse response, String taskId) throws Exception;
}
