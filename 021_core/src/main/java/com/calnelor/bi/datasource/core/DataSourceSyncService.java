/*
 * Declares the HTTP contract for data source operations that answer within the same request:
 * running a statement or a query, resolving a query hash to a result id, listing schemas, tables
 * and columns, testing a connection, reading a data source's database type and checking whether a
 * table exists. POST routes take JSON request bodies. GET routes take the data source instance id
 * and the table name as path variables. The query route accepts the same QueryRequest type as the
 * async execute route, so one request object can be sent either way.
 */
package com.calnelor.bi.datasource.core;

import com.calnelor.bi.datasource.core.bean.JdbcDbType;
import com.calnelor.bi.datasource.core.bean.SchemeResultBean;
import com.calnelor.bi.datasource.core.bean.TableInfoResultBean;
import com.calnelor.bi.datasource.core.request.QueryRequest;
import com.calnelor.bi.datasource.core.request.SchemaRequest;
import com.calnelor.bi.datasource.core.request.SyncDataSourceTestRequest;
import com.calnelor.bi.datasource.core.request.SyncExecuteRequest;
import com.calnelor.bi.datasource.core.request.SyncQueryHashRequest;
import com.calnelor.bi.datasource.core.request.TableInfoRequest;
import com.calnelor.bi.datasource.core.response.ColumnMetaResponse;
import com.calnelor.bi.datasource.core.response.QueryResultResponse;

import java.util.List;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * getResultByQueryHash returns an int, the same type that datasByResultId in the async interface
 * takes to fetch a stored result. getJdbcDbType and getColumns are mapped under the
 * /pentaho/datasource/v1/async prefix, so callers reach them through that path rather than the
 * sync one. execute and checkDataSource report their outcome only as a boolean.
 */
public interface DataSourceSyncService {

    /**
     * 执行语句，同步执行
     * @param executeRequest
     * @return
     */
    @PostMapping(value = "/pentaho/datasource/v1/sync/execute", consumes = MediaType.APPLICATION_JSON_VALUE)
    boolean execute(@RequestBody SyncExecuteRequest executeRequest);


    /**
     * 执行查询，同步执行，直接返回查询结果
     * @param queryRequest
     * @return
     */
    @PostMapping(value = "/pentaho/datasource/v1/sync/query", consumes = MediaType.APPLICATION_JSON_VALUE)
    QueryResultResponse query(@RequestBody QueryRequest queryRequest);

    /**
     * 根据查询hash，获取查询结果的query id
     * @param syncQueryHashRequest
     * @return
     */
    @PostMapping(value = "/pentaho/datasource/v1/sync/hash-query", consumes = MediaType.APPLICATION_JSON_VALUE)
    int getResultByQueryHash(@RequestBody SyncQueryHashRequest syncQueryHashRequest);

    /**
     * 查询表结构
     * @param schemaRequest 请求参数
     * @return 表结构
     */
    @PostMapping(value = "/pentaho/datasource/v1/sync/scheme", consumes = MediaType.APPLICATION_JSON_VALUE)
    List<SchemeResultBean> scheme(@RequestBody SchemaRequest schemaRequest);

    /**
     * 获取指定数据库下的所有表
     * @param tableInfoRequest 请求参数
     * @return 表信息列表
     */
    @PostMapping(value = "/pentaho/datasource/v1/sync/tables", consumes = MediaType.APPLICATION_JSON_VALUE)
    List<TableInfoResultBean> tables(@RequestBody TableInfoRequest tableInfoRequest);

    /**
     * 测试数据库连接
     * @param syncDataSourceTestRequest 请求参数
     * @return true，测试成功，false，测试失败
     */
    @PostMapping(value = "/pentaho/datasource/v1/sync/datasource/test", consumes = MediaType.APPLICATION_JSON_VALUE)
    boolean checkDataSource(@RequestBody SyncDataSourceTestRequest syncDataSourceTestRequest);

    /**
     * 根据id获取数据库类型
     *
     * @param id
     * @return
     */
    @GetMapping("/pentaho/datasource/v1/async/datasources/{id}/dbtype")
    JdbcDbType getJdbcDbType(@PathVariable("id") String id);

    /**
     * 根据id，表名获取表结构信息
     * @param datasourceInstanceId
     * @param tableName
     * @return
     */
    @GetMapping("/pentaho/datasource/v1/async/datasources/{datasource-instance-id}/tables/{table-name}")
    List<ColumnMetaResponse> getColumns(@PathVariable("datasource-instance-id") String datasourceInstanceId, @PathVariable("table-name") String tableName);

    /**
     * 查询数据源下是否存在某张表
     *
     * @param datasourceInstanceId 数据源实例id
     * @param tableName  表名
     * @return
     */
    @GetMapping("/{datasource-instance-id}/tables/{table-name}/exists")
    boolean tableExists(@PathVariable("datasource-instance-id") String datasourceInstanceId, @PathVariable("table-name") String tableName);

}
