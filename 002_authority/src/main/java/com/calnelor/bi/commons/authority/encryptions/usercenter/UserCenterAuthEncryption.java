/*
 * Authentication strategy for user-center tokens. token() searches, in order, a cookie and a
 * request parameter named by UserType.USER.tokenKey(), a header named by accessTokenKey, and
 * lastly the token query parameter of the Referer URL. decode() reads the token again and decodes
 * it with the request's tenant id. It then fetches the user's resource codes from the client for
 * the configured version, places the user in UserInfoHolder, and maps it into a UserInfo. The
 * resource codes become both resources and menus, and those menus are what HasMenu checks compare
 * against.
 */
package com.calnelor.bi.commons.authority.encryptions.usercenter;

import com.google.common.collect.Sets;
import com.calnelor.bi.commons.authority.encryptions.AuthEncryptionInterface;
import com.calnelor.bi.commons.authority.usercenter.feign.decoder.UserContextDecoder;
import com.calnelor.bi.commons.authority.usercenter.feign.resourcecode.ResourceCodeClient;
import com.calnelor.bi.commons.authority.usercenter.feign.resourcecode.ResourceCodeClientProvider;
import com.calnelor.bi.commons.integration.platform.AuthSource;
import com.calnelor.bi.commons.integration.user.beans.UserInfo;
import com.calnelor.bi.commons.jdk.net.URLUtils;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.AuthorizedUser;
import com.calnelor.tenant.security.token.domain.IRole;
import com.calnelor.tenant.security.token.domain.UserType;

import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.CollectionUtils;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.util.WebUtils;

public class UserCenterAuthEncryption implements AuthEncryptionInterface {
    private static final Logger log = LoggerFactory.getLogger(UserCenterAuthEncryption.class);

    @Autowired
    private ResourceCodeClientProvider resourceCodeClientProvider;
    /**
     * Passed to the provider to choose which ResourceCodeClient implementation fetches resource
     * codes; defaults to v2.
     */
    @Value("${xforce.platforms.usercenter.resourcecode.version:v2}")
    private String resourceCodeVersion;

    /**
     * Header name used for the token and returned by tokenKey(); the injected value replaces the
     * empty initializer.
     */
    @Value("${xforce.platforms.usercenter.accessTokenKey:xforce-saas-token}")
    private String accessTokenKey = "";

    @Autowired
    private UserContextDecoder userContextDecoder;

    @Override
    public String tokenKey() {
        // Returns the header name even when the token was actually found in the cookie, parameter
        // or Referer.
        return accessTokenKey;
    }

    @Override
    public String token(HttpServletRequest request) {

        // cookie
        final Cookie tokenCookie = WebUtils.getCookie(request, UserType.USER.tokenKey());
        // The cookie is returned as soon as it exists, even with an empty value, which the
        // interceptor then treats as no token.
        if (tokenCookie != null) {
            return tokenCookie.getValue();
        }

        // header
        final String tokenHeader = request.getHeader(accessTokenKey);
        if (StringUtils.isNotEmpty(tokenHeader)) {
            return tokenHeader;
        }

        // param
        final String tokenParam = WebUtils.findParameterValue(request, UserType.USER.tokenKey());
        if (StringUtils.isNotEmpty(tokenParam)) {
            return tokenParam;
        }

        // referer
        try {
            // Parse failures, including a missing Referer, are caught below and give null. A
            // Referer without a token parameter gives whatever get returns for an absent key.
            final Map<String, String> referer = URLUtils.params(request.getHeader("referer"));
            final String token = referer.get("token");
            log.info("后端从head中的referer取到token");
            return token;
        } catch (Exception e) {
            log.error("分析用户中心referer token失败", e);
            return null;
        }
    }

    @Override
    public UserInfo decode(HttpServletRequest request) throws Exception {
        // Read again rather than passed in, because the interface method takes only the request;
        // it resolves the same token the interceptor saw.
        final String token = token(request);

        //解析验证用户中心登录信息
        final AuthorizedUser authorizedUser = userContextDecoder.decode(token, getTenantId(request));

        //取用户将要验证的资源ID
        final ResourceCodeClient resourceCodeClient = resourceCodeClientProvider.getInstance(resourceCodeVersion);
        // Resource codes are fetched per user id, with the token passed along to the call.
        final Set<String> resources = resourceCodeClient.fetchResources(String.valueOf(authorizedUser.getId()), token);
        log.debug("用户({})获取到资源码:{}", authorizedUser.getUsername(), resources);
        // Set before UserInfoHolder.put so that the held user already carries its resource codes.
        authorizedUser.setResourceCodes(resources);

        //放入用户中心上下文
        UserInfoHolder.put(authorizedUser);

        //转化为bi通用user info
        return transferToBIUser(authorizedUser);
    }

    /**
     * 转化为bi平台用户对象
     */
    private UserInfo<AuthorizedUser> transferToBIUser(AuthorizedUser userOfUserCenter) {
        UserInfo userInfo = new UserInfo<AuthorizedUser>();
        userInfo.setId(String.valueOf(userOfUserCenter.getId()));
        userInfo.setAuthSource(AuthSource.USER_CENTER);

        userInfo.setUsername(userOfUserCenter.getUsername());

        userInfo.setTenantId(String.valueOf(userOfUserCenter.getTenantId()));
        userInfo.setTenantCode(userOfUserCenter.getTenantCode());

        userInfo.setMobile(userOfUserCenter.getMobile());
        userInfo.setEmail(userOfUserCenter.getEmail());
        // Name is filled from the username.
        userInfo.setName(userOfUserCenter.getUsername());

        // Roles are reduced to their ids as strings. A null or empty role list gives an empty set
        // and a warning instead of failing.
        Set<String> roles = Sets.newHashSet();
        if(!CollectionUtils.isEmpty(userOfUserCenter.getRoles())) {
            for (Object role : userOfUserCenter.getRoles()) {
                roles.add(String.valueOf(((IRole) role).getId()));
            }
        } else {
            log.warn("该用户({})的角色为空", userOfUserCenter.getUsername());
        }
        userInfo.setRoles(roles);

        userInfo.setOrigin(userOfUserCenter);

        userInfo.setResources(userOfUserCenter.getResourceCodes());
        // The same resource-code set serves as menus, so a HasMenu code must match a user-center
        // resource code.
        userInfo.setMenus(userOfUserCenter.getResourceCodes());
        // the data permissions that 004 adds to every query ride in the token's user
        userInfo.setPermissionParamS(userOfUserCenter.getPermissionParamS());

        return userInfo;
    }


    /**
     * Prefers the tenantId header and falls back to the tenantId path variable. A missing or
     * non-numeric value, such as null or "abc", makes parseLong throw NumberFormatException and
     * yields null, while "42" yields 42.
     */
    private Long getTenantId(HttpServletRequest request) {
        String tenantIdStr = request.getHeader("tenantId");
        if (tenantIdStr == null) {
            @SuppressWarnings("unchecked")
            final Map<String, String> pathVariables = (Map<String, String>) request.getAttribute(HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE);
            if (!CollectionUtils.isEmpty(pathVariables)) {
                tenantIdStr = pathVariables.get("tenantId");
            }
        }
        Long tenantId;
        try {
            tenantId = Long.parseLong(tenantIdStr);
        } catch (NumberFormatException e) {
            log.warn(e.getMessage() + ", tenantId = "  +  tenantIdStr);
            tenantId = null;
        }
        return tenantId;
    }
}
