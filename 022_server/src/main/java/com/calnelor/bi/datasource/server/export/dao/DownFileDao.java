/*
 * Declares the persistence operations for download-file records: insert one, list them, set a
 * record's status by id, and look one up from a FileDto filter.
 */
package com.calnelor.bi.datasource.server.export.dao;

import com.calnelor.bi.datasource.server.export.dto.FileDto;
import com.calnelor.bi.datasource.server.export.vo.FileVo;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface DownFileDao {

    void createDownFile(FileDto fileDto);

    List<FileVo> queryDownFileList();

    int updateDownFileStatus(@Param("id") String id, @Param("status") String status);

    FileVo queryDownFile(FileDto fileDto);
}
