/*
 * Holds a stored query result whose data field is JSON text; getDataBean parses that text into a
 * new DataBean on each call.
 */
package com.calnelor.bi.datasource.core.bean;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import lombok.Data;
import org.springframework.util.StringUtils;

@Data
public class QueryResultBean {

    private String data;

    private String data_source_id;

    private int id;

    private String query;

    private String query_hash;

    private Date retrieved_at;

    private double runtime;

    public DataBean getDataBean() {
        // Null or empty data gives null, so no parse is attempted.
        if (StringUtils.isEmpty(data)) {
            return null;
        }
        return JSONObject.parseObject(data, DataBean.class);
    }
}
