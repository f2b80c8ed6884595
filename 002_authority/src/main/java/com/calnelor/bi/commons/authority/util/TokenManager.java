/*
 * Caches authenticated users in Redis through Redisson, one bucket per token, with an expiry of
 * tokenTimeOut seconds. getUser only reads the bucket. putUserOrRefreshExpire writes the user the
 * first time a token is seen and otherwise just extends the bucket's expiry. The write is guarded
 * by a per-token lock stored under LOCK_KEY.
 */
package com.calnelor.bi.commons.authority.util;

import com.calnelor.bi.commons.integration.platform.AuthSource;
import com.calnelor.bi.commons.integration.user.beans.UserInfo;

import java.util.concurrent.TimeUnit;

import org.redisson.api.RBucket;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class TokenManager {

    private static final Logger log = LoggerFactory.getLogger(TokenManager.class);
    public static final String LOCK_KEY = "xforce_bi:access_token_lock:";
    public static final String TOKEN_KEY = "xforce_bi:access_token:";
    @Value("${xforce.auth.tokenTimeOut}")
    private long tokenTimeOut;
    @Autowired
    private RedissonClient redissonClient;

    public UserInfo getUser(String token) {
        RBucket bucket = redissonClient.getBucket(genAccessTokenPath(token));
        // A missing bucket gives null, which makes AuthFilter fall back to decoding the request.
        if(!bucket.isExists()) {
            return null;
        }

        return (UserInfo)bucket.get();
    }

    public void putUserOrRefreshExpire(String token, UserInfo authorizedUserInfo) {
        RLock lock = redissonClient.getLock(LOCK_KEY + token);
        try{
            // Waits at most 3 seconds. Without the lock, the else branch runs, so no value is
            // written and only the expiry is reset.
            boolean getLock = lock.tryLock(3, TimeUnit.SECONDS);
            RBucket bucket = redissonClient.getBucket(genAccessTokenPath(token));

            if(!bucket.isExists() && getLock) {
                bucket.set(authorizedUserInfo, tokenTimeOut, TimeUnit.SECONDS);
                AuthSource authSource = authorizedUserInfo.getAuthSource();
                log.info("认证成功 => {}方式", authSource == null ? "未知" : authSource.getDescription());
            } else {
                bucket.expire(tokenTimeOut, TimeUnit.SECONDS);
            }
        } catch (Exception e) {
            // Failures, including an interrupted lock wait, are only logged, so the caller's
            // request still proceeds.
            log.error("缓存token失败", e);
        } finally {
            // 仅释放当前线程实际持有的锁
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }

    }



    /**
     * For example, token "abc" maps to the key "xforce_bi:access_token:abc".
     */
    private String genAccessTokenPath(String accessToken) {
        return TOKEN_KEY.concat(accessToken);
    }
}
