/*
 * Service contract for data source instances: name-filtered listing, selector options, detail
 * lookup, create, update, delete, connection testing and JDBC database type lookup. Callers pass
 * save or test parameters and get view objects back. Persistence details such as separate
 * attribute rows stay behind this interface.
 */
package com.calnelor.bi.datasource.server.service;

import com.calnelor.bi.commons.webcore.bean.SelectorBean;
import com.calnelor.bi.datasource.server.param.datasources.DataSourceSaveParam;
import com.calnelor.bi.datasource.server.param.datasources.DataSourceTestParam;
import com.calnelor.bi.datasource.server.vo.datasources.DataSourceDetailVo;
import com.calnelor.bi.datasource.server.vo.datasources.DataSourceListVo;

import java.util.List;

public interface DataSourceConfigService {

    public List<DataSourceListVo> findInstances(String instanceName);

    public List<SelectorBean> findAvailableInstances();

    public DataSourceDetailVo findInstanceById(String id);

    public boolean deleteInstance(String instanceId);

    /**
     * In the implementation this returns the generated instance id, or null when the insert hits a
     * duplicate key.
     */
    public String addInstance(DataSourceSaveParam dataSourceSaveParam);

    /**
     * Any failure from the underlying connection test is thrown to the caller.
     */
    public void testInstance(DataSourceTestParam dataSourceTestParam) throws Exception;

    public boolean updateInstance(String instanceId, DataSourceSaveParam dataSourceSaveParam);

    public String findJdbcDbType(String id);
}
