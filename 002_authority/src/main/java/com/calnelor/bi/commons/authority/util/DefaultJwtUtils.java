/*
 * Issues and reads HS256-signed JWTs carrying a UserInfo as a JSON string in one claim; decode
 * reverses encode using the same environment-supplied key.
 */
package com.calnelor.bi.commons.authority.util;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.bi.commons.authority.Constants;
import com.calnelor.bi.commons.integration.user.beans.UserInfo;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.util.Date;

import org.springframework.util.Assert;

public class DefaultJwtUtils {

    /**
     * The base64 HS256 key, from the environment variable XFORCE_AUTH_JWT_KEY; without it encode and decode throw.
     */
    private static final String JWT_PRIVATE_KEY = System.getenv("XFORCE_AUTH_JWT_KEY");

    /**
     * Expiry is now plus expireTimeMillis, so 3600000 yields a one-hour token; an int caps this
     * near 24.8 days.
     */
    public static String encode(UserInfo authorizedUserInfo, int expireTimeMillis) {
        return io.jsonwebtoken.Jwts.builder().claim(Constants.JWT_CONTENT_KEY, JSONObject.toJSONString(authorizedUserInfo)).setExpiration(new Date(System.currentTimeMillis() + expireTimeMillis)).signWith(SignatureAlgorithm.HS256, JWT_PRIVATE_KEY).compact();
    }

    public static UserInfo decode(String token) {
        // jjwt verifies signature and expiry here, throwing instead of returning claims when
        // either check fails.
        Claims claims = io.jsonwebtoken.Jwts.parser().setSigningKey(JWT_PRIVATE_KEY).parseClaimsJws(token).getBody();
        Assert.notEmpty(claims, "解析到的token body为空");
        String content = (String) claims.get(Constants.JWT_CONTENT_KEY);
        return JSONObject.parseObject(content, UserInfo.class);
    }
}
