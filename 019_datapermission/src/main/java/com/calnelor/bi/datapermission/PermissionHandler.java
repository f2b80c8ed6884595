package com.calnelor.bi.datapermission;

import com.xforce.bi.user.beans.UserModelPermission;
import com.calnelor.bi.commons.sqlparser.beans.QueryFilterGroupBean;

import java.util.List;

/**
 * 权限参数获取接口
 */
public interface PermissionHandler {
    /**
     * 获取权限key值，默认由数据库id+"."+数据库表名
     * @param databaseId
     * @param tableRealName
     * @return
     */
    public String getPermissionKey(String databaseId, String tableRealName);

    /**
     * 获取用户的权限信息
     * @param dataPermissions 权限参数
     * @return
     */
    public List<QueryFilterGroupBean> getUserPermissions(List<UserModelPermission.DataPermission> dataPermissions);
}
