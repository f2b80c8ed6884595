/*
 * Caches a user-level access token for the configured tenant and username, renews it on demand and
 * sends it under the xforce-saas-token header. When the feature is enabled, getAccessTokenValue
 * fetches a token if none exists or the last fetch is older than expireHours, then returns the
 * cached value; when disabled it returns null. The request carries the client credentials, tenant
 * code, username and sso flag. The token is read from the response's accessToken field rather than
 * from data.
 */
package com.calnelor.bi.ultraman.token;

import com.calnelor.bi.commons.http.OkHttpInstance;

import io.jsonwebtoken.lang.Assert;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("UserTokenManager")
public class UserTokenManager implements TokenManager {

    private static final Logger log = LoggerFactory.getLogger(UserTokenManager.class);

    @Value("${xforce.tenant.security.auth.user.enable:false}")
    private boolean enable;

    @Value("${xforce.tenant.security.auth.user.request-url}")
    private String requestUrl;

    @Value("${xforce.tenant.security.auth.user.expire-hours:8}")
    private int expireHours;

    @Value("${xforce.tenant.security.auth.user.params.clientId}")
    private String clientId;

    @Value("${xforce.tenant.security.auth.user.params.clientSecret}")
    private String clientSecret;

    @Value("${xforce.tenant.security.auth.user.params.tenantCode}")
    private String tenantCode;

    @Value("${xforce.tenant.security.auth.user.params.username}")
    private String username;

    /**
     * This property has no default, so it must be set for the bean to start, even when enable is
     * false.
     */
    @Value("${xforce.tenant.security.auth.user.params.sso}")
    private boolean sso;

    @Autowired
    private OkHttpInstance okHttpInstance;

    private String accessToken;

    private Long tokenCreateTimestamp;

    @Override
    public String getAccessTokenKey() {
        return "xforce-saas-token";
    }

    @Override
    public String getAccessTokenValue() {
        if (!enable) {
            log.debug("不需要token");
            return null;
        }

        try {
            if (tokenInvalid()) {
                log.info("token不存在或非法,正在获取新的token...");
                refresh();
                log.info("token刷新成功");
            }
        } catch (Exception e) {
            // Any refresh failure, including a response code other than 1, reaches the HTTP caller
            // as an unchecked exception.
            throw new RuntimeException(e);
        }
        return accessToken;
    }

    private void refresh() throws IOException {
        UserTokenResponse userTokenResponse =
                okHttpInstance.postBodyToClass(requestUrl,
                        UserTokenRequest.builder().clientId(clientId).clientSecret(clientSecret).tenantCode(tenantCode).username(username).sso(sso).build(),
                        null,
                        UserTokenResponse.class);

        // The code is checked before the fields are assigned, so a rejected request leaves the
        // previous token and timestamp untouched.
        Assert.isTrue(userTokenResponse.getCode() == 1, userTokenResponse.getMessage());

        this.accessToken = userTokenResponse.getAccessToken();
        this.tokenCreateTimestamp = System.currentTimeMillis();

        log.debug("获取到新token");
    }

    private boolean tokenInvalid() {
        // A null timestamp means no fetch has succeeded yet; after that, expiry is measured in
        // milliseconds from the last refresh.
        return tokenCreateTimestamp == null ||
                (System.currentTimeMillis() - tokenCreateTimestamp > expireHours * 60 * 60 * 1000);
    }

}
