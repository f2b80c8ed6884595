package com.calnelor.bi.datapermission;

/**
 * 权限转换服务
 */
public interface PermissionConvertService {
    /**
     * 添加数据权限
     * @param sql
     * @param databaseId
     * @param databaseType
     * @return
     */
    public String convertPermission(String databaseId, String databaseType, String sql);
}
