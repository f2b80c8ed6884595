/*
 * Contract mapping access tokens to user info, with lookup and store-or-refresh operations.
 */
package com.calnelor.bi.commons.authority.service;

import com.calnelor.bi.commons.integration.user.beans.UserInfo;

/**
 * Token管理
 *
 */
public interface TokenManagerService {

    UserInfo getUser(String token);


    void putUserOrRefreshExpire(String accessToken, UserInfo authorizedUserInfo);

    /**
     * Overload that also takes a caller-chosen expiry value.
     */
    void putUserOrRefreshExpire(String accessToken, UserInfo authorizedUserInfo, long timeSecond);
}
