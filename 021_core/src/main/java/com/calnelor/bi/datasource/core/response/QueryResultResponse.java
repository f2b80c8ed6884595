/*
 * Lombok bean for a query result whose data field holds JSON text, parsed on demand into a
 * DataBean.
 */
package com.calnelor.bi.datasource.core.response;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.bi.datasource.core.bean.DataBean;

import java.util.Date;

import lombok.Data;
import org.springframework.util.StringUtils;

@Data
public class QueryResultResponse {
    private String data;

    private String data_source_id;

    private int id;

    private String query;

    private String query_hash;

    private Date retrieved_at;

    private double runtime;

    public DataBean getDataBean() {
        // Null or empty data returns null instead of parsing; otherwise fastjson builds a new
        // DataBean on every call.
        if(StringUtils.isEmpty(data)) {
            return null;
        }
        return JSONObject.parseObject(data, DataBean.class);
    }
}
