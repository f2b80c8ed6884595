/*
 * Holds one selectable permission scope as a code and display name, with Lombok-generated
 * accessors.
 */
package com.calnelor.bi.commons.integration.platform.permissions.response.scope;

import lombok.Data;

@Data
public class PermissionScopeOption {

    /**
     * 权限范围代码
     */
    private String permissionScopeCode;

    /**
     * 权限范围名称
     */
    private String permissionScopeName;

}
