/*
 * Bundles a database id, SQL text and measure aliases, with Lombok-generated accessors.
 */
package com.calnelor.bi.datasource.core.bean;

import java.util.List;

import lombok.Data;

@Data
public class ExcelExportParam {

    private String databaseId;

    private String sql;

    private List<String> measureAlias;
}
