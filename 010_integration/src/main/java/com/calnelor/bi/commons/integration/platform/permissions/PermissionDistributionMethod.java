/*
 * Lists the two ways permissions can be distributed, by tenant or by role. Each constant carries
 * three display strings and an optional function that reads a user's scope codes, and toResponse
 * passes on only the display strings.
 */
package com.calnelor.bi.commons.integration.platform.permissions;

import com.google.common.base.Function;
import com.calnelor.bi.commons.integration.platform.permissions.response.PermissionDistributionMethodResponse;
import com.calnelor.bi.commons.integration.user.beans.UserInfo;

import java.util.Collection;

public enum PermissionDistributionMethod {

    /**
     * The scope function is null here, so getUserPermissionScopeFunction returns null for this
     * constant and callers must check it before applying it.
     */
    BY_TENANT("按集团分配", "集团", "集团列表", null),

    /**
     * Takes the user's scope from their roles through the method reference to UserInfo::getRoles.
     */
    BY_ROLE("按角色分配", "角色", "角色列表", UserInfo::getRoles);

    private String description;

    private String label;

    private String listTitle;

    private Function<UserInfo, Collection<String>> userPermissionScopeFunction;

    PermissionDistributionMethod(String description, String label, String listTitle,
                                 Function<UserInfo, Collection<String>> userPermissionScopeFunction) {

        this.description = description;
        this.label = label;
        this.listTitle = listTitle;
        this.userPermissionScopeFunction = userPermissionScopeFunction;
    }

    public String getDescription() {
        return description;
    }

    public String getLabel() {
        return label;
    }

    public String getListTitle() {
        return listTitle;
    }

    public Function<UserInfo, Collection<String>> getUserPermissionScopeFunction() {
        return userPermissionScopeFunction;
    }

    /**
     * Copies only description, label and listTitle, so the scope function never reaches the
     * response object.
     */
    public PermissionDistributionMethodResponse toResponse() {
        PermissionDistributionMethodResponse response = new PermissionDistributionMethodResponse();
        response.setDescription(description);
        response.setLabel(label);
        response.setListTitle(listTitle);
        return response;
    }

}
