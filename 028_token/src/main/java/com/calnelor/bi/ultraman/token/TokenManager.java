/*
 * Supplies the header name and value used to authenticate outgoing requests.
 */
package com.calnelor.bi.ultraman.token;

public interface TokenManager {

    String getAccessTokenKey();

    String getAccessTokenValue();

}
