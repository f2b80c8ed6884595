/*
 * Holds two shared string constants for JWT handling.
 */
package com.calnelor.bi.commons.authority;

public class Constants {

    public static final String JWT_PRIVATE_KEY = "<JWT_PRIVATE_KEY>"; //JWT私钥
    public static final String JWT_CONTENT_KEY = "JWT_CONTENT_KEY";
}
