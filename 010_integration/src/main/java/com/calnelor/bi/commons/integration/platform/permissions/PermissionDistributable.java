/*
 * Defines what a platform exposes to hand out permissions: the distribution method it uses, a
 * function that reads a user's permission scope codes, and the scope options answered for a
 * request.
 */
package com.calnelor.bi.commons.integration.platform.permissions;

import com.google.common.base.Function;
import com.calnelor.bi.commons.integration.platform.permissions.request.PermissionScopeRequest;
import com.calnelor.bi.commons.integration.platform.permissions.response.PermissionScopeResponse;
import com.calnelor.bi.commons.integration.user.beans.UserInfo;

import java.util.Collection;

public interface PermissionDistributable {

    /**
     * 获取权限分配方式
     */
    PermissionDistributionMethod getPermissionDistributionMethod();

    /**
     * 获取当前用户权限分配信息
     */
    Function<UserInfo, Collection<String>> getUserPermissionScopeFunction();

    /**
     * 获取权限分配选项
     */
    PermissionScopeResponse getPermissionScopeOptions(PermissionScopeRequest request);

}
