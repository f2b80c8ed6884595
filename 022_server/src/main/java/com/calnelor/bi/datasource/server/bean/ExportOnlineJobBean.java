/*
 * Serializable holder pairing an export job id and the caller's token with the Excel export
 * request parameters.
 */
package com.calnelor.bi.datasource.server.bean;

import com.calnelor.bi.datasource.core.request.ExcelExportRequest;

import java.io.Serializable;

import lombok.Data;

@Data
public class ExportOnlineJobBean implements Serializable {

    private static final long serialVersionUID = 3876190023319753510L;
    //任务id
    private String jobId;
    //用户身份令牌
    private String token;
    //参数
    private ExcelExportRequest excelExportRequest;
}
