package com.calnelor.bi.commons.sqlparser.beans;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * SQL 数据实体Bean
 **/
@Data
public class SqlDataBean {

    /**
     * 数据量
     */
    private long count;
    /**
     * SQL数据
     */
    private List<Map> sqlData;
    /**
     * 图表数据
     */
    private List<Map> chartData;
    /**
     * 合计数据
     */
    private List<Map> summaryData;

}
