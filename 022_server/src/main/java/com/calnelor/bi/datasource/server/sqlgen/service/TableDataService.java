package com.calnelor.bi.datasource.server.sqlgen.service;

import com.calnelor.bi.datasource.server.sqlgen.domain.FieldValueBean;
import com.calnelor.bi.datasource.server.sqlgen.domain.SqlWithParams;

import java.util.List;

/**
 * 表数据SQL服务
 */
public interface TableDataService {
    /**
     * DML数据插入操作SQL语句
     */
    SqlWithParams getInsertSQL(String realTableName, List<FieldValueBean> insertFields);

    /**
     * DML数据更新操作SQL语句
     */
    SqlWithParams getUpdateSQL(String realTableName, List<FieldValueBean> updateFields, List<FieldValueBean> whereFields);

}
