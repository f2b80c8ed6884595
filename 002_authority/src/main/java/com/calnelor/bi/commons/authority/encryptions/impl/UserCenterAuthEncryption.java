/*
 * Builds a BI user from a user-center JWT carried by the request. token looks for the token in a
 * cookie, then a header, then a request parameter. decode verifies it with the configured secret
 * and unpacks the compressed "userinfo" claim. It then overrides the tenant from the request,
 * loads resource codes through a remote extra-info call, and copies the result into a UserInfo. A
 * failed Assert inside decode surfaces as IllegalArgumentException.
 */
package com.calnelor.bi.commons.authority.encryptions.impl;

import com.google.common.collect.Sets;
import com.calnelor.bi.commons.authority.encryptions.AuthEncryptionInterface;
import com.calnelor.bi.commons.integration.platform.AuthSource;
import com.calnelor.bi.commons.integration.user.beans.UserInfo;
import com.calnelor.tenantsecurity.domain.AuthorizedUser;
import com.calnelor.tenantsecurity.domain.Role;
import com.calnelor.tenantsecurity.domain.UserType;
import com.calnelor.tenantsecurity.feign.client.UserExtraInfoClient;
import com.calnelor.tenantsecurity.feign.client.UserExtraInfoClientService;
import com.calnelor.tenantsecurity.feign.model.ExtraInfoModel;
import com.calnelor.tenantsecurity.feign.model.MsGetUserExtraInfoRequest;
import com.calnelor.tenantsecurity.feign.model.MsGetUserExtraInfoResponse;
import com.calnelor.tenantsecurity.jwt.JwtUtils;
import com.calnelor.tenantsecurity.utils.CompressionUtils;
import com.calnelor.tenantsecurity.utils.JsonUtils;

import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.util.WebUtils;

/**
 * Description: 基于用户中心解码认证.<br>
 */
public class UserCenterAuthEncryption implements AuthEncryptionInterface {

    private static final Logger log = LoggerFactory.getLogger(UserCenterAuthEncryption.class);
    private static final String NOT_USER_CENTER = "非用户中心的用户";

    /**
     * token名称.
     */
    @Value("${xforce.platforms.usercenter.accessTokenKey:xforce-saas-token}")
    private String accessTokenKey = "";

    /**
     * 秘钥密码.
     */
    @Value("${xforce.platforms.usercenter.secret}")
    private String secret;

    /**
     * 服务id.
     */
    @Value("${xforce.tenant.security.appid:100}")
    private String appid;

    /**
     * Supplies a per-token client for the extra-info call in setExtraInfo.
     */
    @Autowired
    private UserExtraInfoClientService userExtraInfoClientService;

    @Override
    public String tokenKey() {
        return accessTokenKey;
    }

    @Override
    public String token(final HttpServletRequest request) {
        // The cookie and query-parameter lookups use the name from UserType.USER.tokenKey(), while
        // the header lookup uses the configurable accessTokenKey, so the two names can differ.
        final Cookie tokenCookie = WebUtils.getCookie(request, UserType.USER.tokenKey());
        if (tokenCookie != null) {
            return tokenCookie.getValue();
        }

        log.warn("Cookie中无token");
        final String token = request.getHeader(this.accessTokenKey);
        // An empty header value counts as absent and falls through to the parameter lookup, which
        // yields null when nothing is found.
        if (StringUtils.isNotEmpty(token)) {
            return token;
        }

        log.warn("Header中无token");
        return WebUtils.findParameterValue(request, UserType.USER.tokenKey());
    }

    @Override
    public UserInfo decode(final HttpServletRequest request) throws Exception {
        final String token = token(request);
        // A missing token stops decoding here with IllegalArgumentException, before any signature
        // work.
        Assert.hasText(token, "用户中心认证方式取到token为空");
        final Map<String, String> claims = JwtUtils.verifyAndDecodeToken(this.secret, token);
        Assert.notNull(claims, "claims == null, 访问失败，没有登录");
        AuthorizedUser userOfUserCenter = getUserOfUserCenter(request, claims, token);

        //将用户中心用户转换为BI用户
        return transferToBIUser(userOfUserCenter);
    }

    /**
     * 将用户中心用户转换为BI用户.
     */
    private UserInfo<AuthorizedUser> transferToBIUser(AuthorizedUser userOfUserCenter){

        UserInfo userInfo = new UserInfo();

        // token() returns the raw request token that getUserOfUserCenter stored, so the BI user
        // keeps the exact credential it was built from.
        userInfo.setAccessToken(userOfUserCenter.token());
        userInfo.setAuthSource(AuthSource.USER_CENTER);
        userInfo.setUsername(userOfUserCenter.getUsername());
        userInfo.setTenantId(String.valueOf(userOfUserCenter.getTenantId()));
        userInfo.setTenantCode(userOfUserCenter.getTenantCode());
        userInfo.setMobile(userOfUserCenter.getMobile());
        userInfo.setEmail(userOfUserCenter.getEmail());

        Set<String> roles = Sets.newHashSet();

        // Role ids become strings in a hash set, so duplicate ids collapse and order is not kept;
        // getRoles must not return null.
        for(Role role : userOfUserCenter.getRoles()){
            roles.add(String.valueOf(role.getId()));
        }

        userInfo.setRoles(roles);
        userInfo.setOrigin(userOfUserCenter);
        // Resources and menus both receive the same resource-code set fetched by setExtraInfo.
        userInfo.setResources(userOfUserCenter.getResourceCodes());
        userInfo.setMenus(userOfUserCenter.getResourceCodes());

        return userInfo;
    }

    /**
     * 从令牌中解析用户信息并补充资源信息.
     */
    @SuppressWarnings("unchecked")
    private AuthorizedUser getUserOfUserCenter(final HttpServletRequest request, final Map<String, String> claims, final String token) {
        // The claim holds compressed JSON; a blank result after decoding is rejected as an invalid
        // token.
        final String userinfo = CompressionUtils.decode(claims.get("userinfo"));
        Assert.hasText(userinfo, "访问失败，无效令牌");
        final AuthorizedUser userInfo = JsonUtils.fromJson(userinfo, AuthorizedUser.class);
        Assert.notNull(userInfo, "userinfo is null");

        // The token must be set before setExtraInfo, which builds its remote client from
        // userInfo.token().
        userInfo.setToken(token);

        // A tenant id supplied by the request replaces the one inside the token only when it
        // parses as a number.
        final Long tenantId = getTenantId(request);
        if (tenantId != null) {
            userInfo.setTenantId(tenantId);
        }

        setExtraInfo(userInfo);
        return userInfo;
    }


    /**
     * 补充用户资源码信息.
     */
    private void setExtraInfo(AuthorizedUser userInfo) {
        final MsGetUserExtraInfoRequest msGetUserExtraInfoRequest = new MsGetUserExtraInfoRequest();

        // With the default of 100 this is 100; a non-numeric property value throws
        // NumberFormatException out of decode.
        int appId = Integer.parseInt(appid);
        msGetUserExtraInfoRequest.setAppId(appId);
        //添加资源
        msGetUserExtraInfoRequest.setResources(true);
        UserExtraInfoClient userExtraInfoClient = userExtraInfoClientService.
                userExtraInfoClient(userInfo.token());

        MsGetUserExtraInfoResponse msGetUserExtraInfoResponse =
                userExtraInfoClient.extraInfo(msGetUserExtraInfoRequest);

        // The response carries its data as a JSON string, and the parsed codes overwrite any
        // resource codes taken from the token.
        ExtraInfoModel extraInfoModel =
                JsonUtils.fromJson(msGetUserExtraInfoResponse.getInfoJson(), ExtraInfoModel.class);

        Set<String> resourceCodes = extraInfoModel.getResourceCodes();

        userInfo.setResourceCodes(resourceCodes);

    }

    /**
     * Checks the "tenantId" header first, then the "tenantId" URI template variable. A header of
     * "42" gives 42. With no header and a path variable of "7" it gives 7. "abc", or no value at
     * all, makes Long.parseLong throw NumberFormatException, which is logged and turned into null.
     */
    private Long getTenantId(final HttpServletRequest request) {
        String tenantIdStr = request.getHeader("tenantId");
        if (tenantIdStr == null) {
            // Spring MVC sets this attribute only after a handler mapping matched a URI template;
            // a null map is handled by CollectionUtils.isEmpty.
            final Map<String, String> pathVariables = (Map<String, String>) request.getAttribute(HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE);
            if (!CollectionUtils.isEmpty(pathVariables)) {
                tenantIdStr = pathVariables.get("tenantId");
            }
        }
        Long tenantId;
        try {
            tenantId = Long.parseLong(tenantIdStr);
        } catch (final NumberFormatException e) {
            log.warn(e.getMessage() + ", tenantId = " + tenantIdStr);
            tenantId = null;
        }
        return tenantId;
    }


}
