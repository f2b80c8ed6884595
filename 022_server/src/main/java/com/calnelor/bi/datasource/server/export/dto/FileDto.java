/*
 * Mutable holder for one file download request, with Lombok @Data generating accessors, equals,
 * hashCode and toString for its query, recipient, status and file-location fields.
 */
package com.calnelor.bi.datasource.server.export.dto;

import lombok.Data;

@Data
public class FileDto {

    private long id;
    private String fileName;
    private String filePath;
    private String downLink;
    private String querySql;
    private String modelId;
    private String downloadUser;
    private String downloadEmail;
    private int downloadCode;
    private int taskStatus;
    private String platformCode;
    private String queryMeasures;
    private String queryCondition;
    private String downloadName;
    private String belongDatabase;
}
