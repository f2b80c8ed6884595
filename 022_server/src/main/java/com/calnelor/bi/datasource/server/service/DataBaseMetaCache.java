package com.calnelor.bi.datasource.server.service;

import com.calnelor.bi.datasource.server.datasource.BaseDataSource;

/**
 * Keyed by datasource ID; clear drops every entry and remove drops the entry for one ID.
 */
public interface DataBaseMetaCache  {

    /**
     * 清空连接池
     */
    void clear();

    /**
     * 移除连接
     * @param datasourceId
     */
    void remove(String datasourceId);

    /**
     * 根据数据库实例ID，获取数据库实例连接
     * @param datasourceId
     * @return
     * @throws Exception
     */
    BaseDataSource getDataSource(String datasourceId) throws Exception;
}
