/*
 * Serializable description of one query task: target data source, query text with positional
 * parameters, caller token and cache age.
 */
package com.calnelor.bi.datasource.server.bean;

import java.io.Serializable;

import lombok.Data;

@Data
public class QueryTaskBean implements Serializable {

    private static final long serialVersionUID = 4694662769258655451L;
    private String taskId;
    private String dataSourceId;
    private String queryText;
    private Object[] params;
    private String token;
    private long max_age = 1;//缓存时间，<= 0 强制刷新
    /**
     * With the default max_age of 1 this is false, so cached results may be used unless the caller
     * sets 0 or less.
     */
    public boolean isForceRefresh(){
    	return max_age <=0;
    }
}
