/*
 * Keeps one user per thread, so code running on that thread reads it without passing it along;
 * pooled threads keep it until remove.
 */
package com.calnelor.bi.commons.integration.user.utils;

import com.calnelor.bi.commons.integration.user.beans.UserInfo;

public class RequestUserContext {

    private static final ThreadLocal<UserInfo> userThreadLocal = new ThreadLocal<>();

    public static void set(UserInfo userVo){

        userThreadLocal.set(userVo);
    }

    public static UserInfo get(){
        return userThreadLocal.get();
    }

    /**
     * Throws NullPointerException when no user was set on this thread, as does getDepartId.
     */
    public static String getCompanyId(){
        return userThreadLocal.get().getCompanyId();
    }

    public static String getDepartId(){
        return userThreadLocal.get().getDepartId();
    }

    public static void remove(){
        userThreadLocal.remove();
    }
}
