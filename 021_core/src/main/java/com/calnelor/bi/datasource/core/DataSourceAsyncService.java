/*
 * Declares the HTTP contract for running queries asynchronously. A JSON QueryRequest is posted to
 * start the work and is answered with a state response, and the same state type comes back when
 * polling by task id. Final results are fetched as a QueryResultResponse, either by the string
 * task id or by the integer result id.
 */
package com.calnelor.bi.datasource.core;

import com.calnelor.bi.datasource.core.request.QueryRequest;
import com.calnelor.bi.datasource.core.response.QueryResultResponse;
import com.calnelor.bi.datasource.core.response.QueryResultStateResponse;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * Spring mapping annotations bind each method to one route under /pentaho/datasource/v1/async.
 */
public interface DataSourceAsyncService {

    /**
     * 执行查询，异步方式
     * @param queryRequest  查询参数，json格式
     * @return
     */
    @PostMapping(value = "/pentaho/datasource/v1/async/query", consumes = MediaType.APPLICATION_JSON_VALUE)
    QueryResultStateResponse execute(@RequestBody QueryRequest queryRequest);

    /**
     * 给定任务id，查询查询状态
     * @param taskId
     * @return
     */
    @GetMapping("/pentaho/datasource/v1/async/status/{id}")
    QueryResultStateResponse status(@PathVariable("id") String taskId);

    /**
     * 给定任务id，查询最终的查询结果
     * @param taskId
     * @return
     */
    @GetMapping("/pentaho/datasource/v1/async/datas/task/{id}")
    QueryResultResponse datasByTaskId(@PathVariable("id") String taskId);

    /**
     * 给定查询id，查询最终的查询结果
     * @param resultId
     * @return
     */
    @GetMapping("/pentaho/datasource/v1/async/datas/result/{id}")
    QueryResultResponse datasByResultId(@PathVariable("id") int resultId);

}
