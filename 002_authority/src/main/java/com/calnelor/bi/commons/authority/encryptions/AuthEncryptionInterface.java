package com.calnelor.bi.commons.authority.encryptions;

import com.calnelor.bi.commons.integration.user.beans.UserInfo;

import javax.servlet.http.HttpServletRequest;

/**
 * AuthenticationInterface. 不同认证方式
 */
public interface AuthEncryptionInterface {

    /**
     * 返回该认证方式传递token的Key
     * @return
     */
    String tokenKey();

    /**
     * 从请求中获取token
     * @param request
     * @return
     */
    String token(HttpServletRequest request);
    /**
     * 从请求中解密token信息
     * @param request
     * @return
     */
    UserInfo decode(HttpServletRequest request) throws Exception;


}
