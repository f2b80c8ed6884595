package com.calnelor.bi.datasource.server.service;

import com.calnelor.bi.commons.webcore.bean.SelectorBean;
import com.calnelor.bi.datasource.server.datasource.responses.InstanceDynamicPropertyResponse;
import com.calnelor.bi.datasource.server.vo.types.DataSourceJdbcDetailVo;
import com.calnelor.bi.datasource.server.vo.types.DataSourceJdbcListVo;
import com.calnelor.bi.datasource.server.vo.types.DataSourceJdbcTypeVo;
import com.calnelor.bi.datasource.server.vo.types.DataSourceTypeVo;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

/**
 * Covers datasource types and custom JDBC driver types. addJdbcType and updateJdbcType take the
 * driver jar as a MultipartFile, and the name, description, driver class name, test statement and
 * database type as strings. Both declare IOException. addJdbcType returns a String, while update
 * and delete report their outcome as a boolean. findJdbcMustAttributes returns a map from
 * attribute name to value.
 */
public interface DataSourceTypesService {

    /**
     * 查询所有数据源类型
     * @return
     */
    List<DataSourceTypeVo> findAllTypes();

    /**
     * 查询Jdbc数据源类型列表
     * @param typeName
     * @return
     */
    List<DataSourceJdbcListVo> findJdbcTypeList(String typeName);

    /**
     * 查询所有Jdbc数据源类型
     * @return
     */
    List<DataSourceJdbcTypeVo>	findAllJdbcTypes();

    /**
     * 根据类型ID，查询可配置的数据源
     * @param typeId
     * @return
     * @throws Exception
     */
    List<InstanceDynamicPropertyResponse> findConfigKeys(String typeId) throws Exception;

    /**
     * 查询jdbc 驱动类型
     * @param driverTypeId
     * @return
     */
    DataSourceJdbcDetailVo findJdbcType(String driverTypeId);

    /**
     * 添加自定义jdbc驱动
     * @param file
     * @param name
     * @param description
     * @param driverClassName
     * @param testStatement
     * @param dbType
     * @return
     * @throws IOException
     */
    String addJdbcType(MultipartFile file,String name,String description,String driverClassName,
                       String testStatement,String dbType) throws IOException;

    /**
     * 修改自定义jdbc驱动
     * @param driverTypeId
     * @param file
     * @param name
     * @param description
     * @param driverClassName
     * @param testStatement
     * @param dbType
     * @return
     * @throws IOException
     */
    boolean updateJdbcType(String driverTypeId, MultipartFile file,String name,String description,String driverClassName,
                       String testStatement,String dbType) throws IOException;

    /**
     * 删除自定义jdbc驱动
     * @param driverTypeId
     * @return
     */
    boolean deleteJdbcType(String driverTypeId);

    /**
     * 查询 jdbc 属性
     * @param driverTypeId
     * @return
     */
    Map<String,String> findJdbcMustAttributes(String driverTypeId);

    /**
     * 查询数据源类型
     * @return
     */
    List<SelectorBean> findDbTypes();
}
