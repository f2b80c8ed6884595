/*
 * MyBatis mapper for data source instance rows and their key/value attribute rows, which are
 * linked by instance id. The service writes and deletes the two kinds of row in separate calls
 * inside one transaction. Lookups return list, detail or selector shapes.
 */
package com.calnelor.bi.datasource.server.dao;

import com.calnelor.bi.commons.webcore.bean.SelectorBean;
import com.calnelor.bi.datasource.server.dto.AttributeDto;
import com.calnelor.bi.datasource.server.dto.DataSourceDetailDto;
import com.calnelor.bi.datasource.server.dto.DataSourceInstanceDto;
import com.calnelor.bi.datasource.server.vo.datasources.DataSourceListVo;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface DataSourceConfigDao {

    /**
     * Receives a ready-made pattern such as %sales%, or null when the caller gave no name.
     */
    public List<DataSourceListVo> findInstances(@Param("instanceNameLikeWords") String instanceNameLikeWords);

    public List<SelectorBean> findAvailableInstances();

    public DataSourceDetailDto getInstanceById(String id);

    public DataSourceListVo getInstanceWithoutAttributesById(String id);

    public void addInstance(DataSourceInstanceDto dataSourceInstanceDto);

    /**
     * The list is bound under the name attributes for the mapped statement, so several rows can be
     * inserted in one call.
     */
    public void addAttributes(@Param("attributes") List<AttributeDto> attributeDtos);

    public void deleteInstance(String instanceId);

    public void deleteAttributes(String instanceId);

    public void updateInstance(DataSourceInstanceDto dataSourceInstanceDto);

    public String findJdbcDbTypeById(@Param("id") String id);

}
