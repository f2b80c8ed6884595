/*
 * Lombok-generated bean holding a query with its parameters, a target path, and the fields to
 * format as numbers, for an Excel export.
 */
package com.calnelor.bi.datasource.server.datasource.requests;

import lombok.Data;

import java.util.List;

@Data
public class ExcelExportRequest {

    private String queryStatement;

    private Object[] params;

    private String targetPath;

    private List<String> numberFields;
    
    private String numberFormat;
}
