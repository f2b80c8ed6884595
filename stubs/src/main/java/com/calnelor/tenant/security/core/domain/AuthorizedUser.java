// Stand-in for com.calnelor.tenant.security.core.domain.AuthorizedUser of the maker's tenant-security library (not on Maven Central).
package com.calnelor.tenant.security.core.domain;

import com.calnelor.bi.commons.integration.user.beans.UserModelPermission;
import com.calnelor.tenant.security.token.domain.IRole;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;

/**
 * The signed-in user as the user center puts it into the token.
 */
@Data
public class AuthorizedUser implements java.io.Serializable {
    private Long id;
    private String username;
    private Long tenantId;
    private String tenantCode;
    private String mobile;
    private String email;
    private List<Role> roles;
    private Set<String> resourceCodes;
    /**
     * The user's data permissions, keyed by "databaseId.tableRealName" (see UserInfo.permissionParamS).
     */
    private Map<String, List<UserModelPermission.DataPermission>> permissionParamS;

    @Data
    public static class Role implements IRole, java.io.Serializable {
        private Long id;
        private String name;
    }
}
