/*
 * Carries a token key for a servlet request, using one name both as a request attribute and as a
 * header.
 */
package com.calnelor.bi.commons.integration.user.utils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 存放BI平台或者其他平台接口权限tokenKey
 */
public class BiTokenKey {

    public static final String BI_TOKEN_KEY = "BI_TOKEN_KEY";

    public static void set(HttpServletRequest request, String tokenKey){
        request.setAttribute(BI_TOKEN_KEY,tokenKey);
    }

    public static String get(HttpServletRequest request){
        // A non-empty header wins over a value stored by set; an empty or missing header falls
        // back to the attribute, which may be null.
        String tokenKey = request.getHeader(BI_TOKEN_KEY);
        if (StringUtils.isNotEmpty(tokenKey)) {
            return tokenKey;
        }
        return (String)request.getAttribute(BI_TOKEN_KEY);
    }

}
