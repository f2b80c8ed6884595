/*
 * Caches an app-level access token and renews it on demand. getAccessTokenValue returns null when
 * the feature is off. Otherwise it refreshes when no token has been fetched yet or the last fetch
 * is older than expireHours, then returns the cached value. A refresh posts the client id and
 * secret to requestUrl and records the fetch time.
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

@Component("AppTokenManager")
public class AppTokenManager implements TokenManager {

    private static final Logger log = LoggerFactory.getLogger(AppTokenManager.class);

    @Value("${xforce.tenant.security.auth.app.enable:false}")
    private boolean enable;

    @Value("${xforce.tenant.security.auth.app.request-url}")
    private String requestUrl;

    @Value("${xforce.tenant.security.auth.app.expire-hours:8}")
    private int expireHours;

    @Value("${xforce.tenant.security.auth.app.params.client-id}")
    private String clientId;

    @Value("${xforce.tenant.security.auth.app.params.secret}")
    private String secret;

    @Autowired
    private OkHttpInstance okHttpInstance;

    private String accessToken;

    private Long tokenCreateTimestamp;

    @Override
    public String getAccessTokenKey() {
        return "x-app-token";
    }

    @Override
    public String getAccessTokenValue() {
        if (!enable) {
            log.debug("不需要token");
            return null;
        }

        try {
            // Expiry is checked on each call, so the first request after expiry pays for the
            // refresh.
            if (tokenInvalid()) {
                log.info("token不存在或非法,正在获取新的token...");
                refresh();
                log.info("token刷新成功");
            }
        } catch (Exception e) {
            // This wraps both the IOException and the assertion failure from refresh.
            throw new RuntimeException(e);
        }
        return accessToken;
    }

    private void refresh() throws IOException {
        AppTokenResponse appTokenResponse =
                okHttpInstance.postBodyToClass(requestUrl, AppTokenRequest.builder().clientId(clientId).secret(secret).build(), null, AppTokenResponse.class);
        // A code other than 1 throws IllegalArgumentException carrying the server message, and the
        // token and timestamp keep their old values, so the next call retries.
        Assert.isTrue(appTokenResponse.getCode() == 1, appTokenResponse.getMessage());

        this.accessToken = appTokenResponse.getData();
        this.tokenCreateTimestamp = System.currentTimeMillis();

        log.debug("获取到新token");
    }

    private boolean tokenInvalid() {
        // With the default of 8 hours, the limit is 8*60*60*1000 = 28,800,000 ms.
        return tokenCreateTimestamp == null ||
                (System.currentTimeMillis() - tokenCreateTimestamp > expireHours * 60 * 60 * 1000);
    }
}
