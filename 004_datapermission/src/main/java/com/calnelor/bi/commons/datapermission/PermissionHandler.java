package com.calnelor.bi.commons.datapermission;

import com.calnelor.bi.commons.integration.user.beans.UserModelPermission;
import com.calnelor.bi.commons.sqlparser.beans.QueryFilterGroupBean;

import java.util.List;

/**
 * Turns queried tables into keys for the user's permission map, and turns matched permissions into
 * per-table filter groups.
 */
public interface PermissionHandler {

    /**
     * 获取权限健
     *
     * @param databaseId DB id
     * @param tableRealName 表名名称
     * @return 权限健
     */
    String getPermissionKey(String databaseId,String tableRealName);

    /**
     * 获取用户权限信息
     *
     * @param dataPermissions 权限信息
     * @return 权限分组信息
     */
    List<QueryFilterGroupBean> getUserPermissions(List<UserModelPermission.DataPermission> dataPermissions);
}
