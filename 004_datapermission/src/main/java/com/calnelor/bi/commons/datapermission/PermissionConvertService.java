package com.calnelor.bi.commons.datapermission;

/**
 * 数据权限解析发
 */
public interface PermissionConvertService {

    /**
     * 数据权限解析方法
     *
     * @param databaseId DB id
     * @param databaseType DB 类型
     * @param sql SQL 信息
     * @return  SQL 信息
     * @throws Exception 异常
     */
    String convertPermission(String databaseId, String databaseType, String sql) throws Exception;


}
