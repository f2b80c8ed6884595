package com.calnelor.bi.commons.jooq.bean;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * Description: SqlDataBean 封装sql请求的结果
 */
@Data
public class SqlDataBean {
	/**
     * 总数量
     */
    private long count;
    /**
     * 表格数据
     */
    private List<Map> sqlData;
    /**
     * 图表数据
     */
    private List<Map> chartData;

    /**
     * 汇总数据
     */
    private List<Map> summaryData;


}
