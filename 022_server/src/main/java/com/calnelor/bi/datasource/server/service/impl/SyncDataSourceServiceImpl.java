/*
 * Serves synchronous calls on configured datasources. Each call looks up the BaseDataSource for an
 * id in DataBaseMetaCache and passes the work to it, for statements, queries, schemes, tables,
 * columns and table checks. A query first has its text rewritten by the datasource's permission
 * handling and hashed. A query with a positive max age and no parameters may be answered from a
 * stored result with that hash. Otherwise it runs, and its data, text, hash and runtime are saved
 * through QueryResultDao; the saved row is read back by id. A connection test copies the request
 * into the parameter type that DataSourceInstanceService tests.
 */
package com.calnelor.bi.datasource.server.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.calnelor.bi.datasource.core.bean.DataBean;
import com.calnelor.bi.datasource.core.bean.JdbcDbType;
import com.calnelor.bi.datasource.core.bean.SchemeResultBean;
import com.calnelor.bi.datasource.core.bean.TableInfoResultBean;
import com.calnelor.bi.datasource.core.request.SyncDataSourceTestRequest;
import com.calnelor.bi.datasource.core.request.SyncExecuteRequest;
import com.calnelor.bi.datasource.core.request.QueryRequest;
import com.calnelor.bi.datasource.core.request.TableInfoRequest;
import com.calnelor.bi.datasource.core.response.ColumnMetaResponse;
import com.calnelor.bi.datasource.core.response.QueryResultResponse;
import com.calnelor.bi.datasource.server.dao.QueryResultDao;
import com.calnelor.bi.datasource.server.datasource.BaseDataSource;
import com.calnelor.bi.datasource.server.datasource.DataSourceType;
import com.calnelor.bi.datasource.server.datasource.impl.jdbc.meta.ColumnMeta;
import com.calnelor.bi.datasource.server.dto.QueryResultDto;
import com.calnelor.bi.datasource.server.param.datasources.DataSourceTestParam;
import com.calnelor.bi.datasource.server.service.DataBaseMetaCache;
import com.calnelor.bi.datasource.server.service.DataSourceInstanceService;
import com.calnelor.bi.datasource.server.service.SyncDataSourceService;
import com.calnelor.bi.datasource.server.util.RedashMethods;

import java.math.BigDecimal;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SyncDataSourceServiceImpl implements SyncDataSourceService {

    private static final Logger log = LoggerFactory.getLogger(SyncDataSourceServiceImpl.class);

    @Autowired
    private QueryResultDao queryResultDao;

    @Autowired
    private DataBaseMetaCache dataBaseMetaCache;

    @Autowired
    private DataSourceInstanceService dataSourceInstanceService;

    @Override
    public void execute(SyncExecuteRequest syncExecuteParam) throws Exception {
        BaseDataSource dataSource = dataBaseMetaCache.getDataSource(syncExecuteParam.getDataSourceId());
        // Unlike query, the text runs as given: there is no permission rewrite, and nothing is
        // stored or read from stored results.
        dataSource.execute(syncExecuteParam.getExecuteText(), syncExecuteParam.getParams());
    }

    @Override
    public QueryResultResponse query(QueryRequest syncQueryParam) throws Exception {
        BaseDataSource dataSource = dataBaseMetaCache.getDataSource(syncQueryParam.getDataSourceId());
        // The rewritten text is written back into the request, so the hash, the executed query and
        // the stored query text all use the rewritten form.
        syncQueryParam.setQueryText(dataSource.handlePermissionQuery(syncQueryParam.getQueryText()));
        String sqlHash = RedashMethods.getHash(syncQueryParam.getQueryText());
        // The hash covers the text alone, so only a query without parameters may take a stored result.
        if (syncQueryParam.getMax_age() > 0 && ArrayUtils.isEmpty(syncQueryParam.getParams())) {
            //先读取缓存
            List<QueryResultResponse> data = queryResultDao.getQueryResultByHash(syncQueryParam.getDataSourceId(), sqlHash);
            //不忽略缓存
            log.info("{} has cache size:{}", sqlHash, CollectionUtils.isEmpty(data) ? 0 : data.size());
            if (CollectionUtils.isNotEmpty(data)) {
                // Only the first stored result is used, so which one wins depends on the order the
                // DAO returns.
                return data.get(0);
            }
        }
        // The timing covers only the datasource query, not the save or the read-back.
        long start = System.currentTimeMillis();
        DataBean dataBean = dataSource.query(syncQueryParam.getQueryText(), syncQueryParam.getParams());
        long end = System.currentTimeMillis();
        int id = createQueryResult(dataBean, syncQueryParam, sqlHash, calcTime(end - start));
        // The result is read back by the id the save produced, so a fresh query returns the same
        // shape as a stored hit.
        return queryResultDao.getQueryResultById(id);
    }

    /**
     * 计算时间差 秒
     * @param timeDistance
     * @return
     */
    private Double calcTime(long timeDistance) {
        // Converts milliseconds to seconds, for example 1500 becomes 1.5. Dividing by 1000 always
        // gives a terminating decimal, so the division without a scale does not throw.
        return new BigDecimal(timeDistance)
                .divide(new BigDecimal(1000))
                .doubleValue();
    }

    /**
     * Stores the whole DataBean as one JSON string with the organisation fixed to "default". It
     * returns the id read from the dto after saveQueryResult, so the save must fill that id in.
     */
    private int createQueryResult(DataBean dataBean, QueryRequest syncQueryParam, String sqlHash, Double runtime) {
        QueryResultDto queryResultDto = new QueryResultDto();
        queryResultDto.setData(JSONObject.toJSONString(dataBean));
        queryResultDto.setOrgId("default");
        queryResultDto.setDataSourceId(syncQueryParam.getDataSourceId());
        queryResultDto.setQuery(syncQueryParam.getQueryText());
        queryResultDto.setQueryHash(sqlHash);
        queryResultDto.setRunTime(runtime);
        queryResultDao.saveQueryResult(queryResultDto);
        return queryResultDto.getId();
    }

    @Override
    public List<SchemeResultBean> getScheme(String dataSourceId, String tableNameParam) throws Exception {
        BaseDataSource dataSource = dataBaseMetaCache.getDataSource(dataSourceId);
        return dataSource.findSchemes(tableNameParam);
    }

    @Override
    public void checkDataSource(SyncDataSourceTestRequest syncDataSourceTestParam) throws Exception {
        DataSourceTestParam dataSourceTestParam = new DataSourceTestParam();
        BeanUtils.copyProperties(syncDataSourceTestParam, dataSourceTestParam);
        // copyProperties skips type: a String here, a DataSourceType there
        dataSourceTestParam.setType(DataSourceType.valueOf(syncDataSourceTestParam.getType()));
        dataSourceInstanceService.testInstance(dataSourceTestParam);
    }

    @Override
    public Integer getResultByQueryHash(String datasourceId, String queryHash) {
        Integer queryResultId = queryResultDao.queryByHash(datasourceId, queryHash);
        if (queryResultId == null) {
            // -1 stands for no stored result, so callers get a number instead of null.
            return -1;
        }
        return queryResultId;
    }

    @Override
    public List<TableInfoResultBean> getTables(TableInfoRequest param) throws Exception {
        BaseDataSource dataSource = dataBaseMetaCache.getDataSource(param.getDatasourceId());
        return dataSource.findTables(param.getPattern(), param.getTypes());
    }

    @Override
    public JdbcDbType getJdbcDbType(String instanceId) {
        String jdbcDbType = dataSourceInstanceService.findJdbcDbType(instanceId);
        // A stored type name that is not a JdbcDbType constant makes valueOf throw
        // IllegalArgumentException.
        return JdbcDbType.valueOf(jdbcDbType);
    }

    @Override
    public List<ColumnMetaResponse> getColumns(String datasourceInstanceId, String tableName) throws Exception {
        BaseDataSource dataSource = dataBaseMetaCache.getDataSource(datasourceInstanceId);
        List<ColumnMetaResponse> retList = Lists.newArrayList();
        List<ColumnMeta> columns = dataSource.findColumns(tableName);
        for (ColumnMeta columnMeta : columns) {
            ColumnMetaResponse columnMetaResponse = new ColumnMetaResponse();
            // Properties are copied by matching name and type, so a ColumnMeta field that has no
            // counterpart in the response is dropped.
            BeanUtils.copyProperties(columnMeta, columnMetaResponse);
            retList.add(columnMetaResponse);
        }
        return retList;
    }

    @Override
    public boolean tableExists(String datasourceInstanceId, String tableName) throws Exception {
        BaseDataSource dataSource = dataBaseMetaCache.getDataSource(datasourceInstanceId);
        return dataSource.tableExists(tableName);
    }
}
