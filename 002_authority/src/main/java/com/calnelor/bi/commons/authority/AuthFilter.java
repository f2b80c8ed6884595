/*
 * Authenticates each HTTP request before it reaches the rest of the filter chain, letting static
 * pages and configured open-API paths through untouched. Every AuthEncryptionInterface bean in the
 * Spring context is collected once in init, and doFilter tries them in turn: it reads a token,
 * looks it up in the TokenManager cache, and falls back to decoding the request itself. The first
 * provider that yields a UserInfo wins, and its token key is stored on the request. The token is
 * then cached or its expiry extended before the chain continues. If no provider yields a user, the
 * response is set to 401.
 */
package com.calnelor.bi.commons.authority;

import com.calnelor.bi.commons.authority.encryptions.AuthEncryptionInterface;
import com.calnelor.bi.commons.authority.util.TokenManager;
import com.calnelor.bi.commons.integration.user.beans.UserInfo;
import com.calnelor.bi.commons.integration.user.utils.BiTokenKey;
import com.calnelor.bi.commons.webutils.RequestUrlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class AuthFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(AuthFilter.class);

    /**
     * Static, so every instance of this filter shares the list that the latest init call filled
     * in. destroy clears it.
     */
    private static List<AuthEncryptionInterface> authEncryptionInterfaces;
    private List<String> excludeUrlPatterns;
    private TokenManager tokenManager;

    public void setExcludeUrlPatterns(List<String> excludeUrlPatterns) {
        this.excludeUrlPatterns = excludeUrlPatterns;
    }

    public void setTokenManager(TokenManager tokenManager) {
        this.tokenManager = tokenManager;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        ServletContext servletContext = filterConfig.getServletContext();
        WebApplicationContext webApplicationContext = WebApplicationContextUtils.getWebApplicationContext(servletContext);
        Map<String, AuthEncryptionInterface>
                authEncryptionInterfaceMap = webApplicationContext.getBeansOfType(AuthEncryptionInterface.class);
        // Only the bean values are kept, and the loop in doFilter tries them in this list's order.
        authEncryptionInterfaces = new ArrayList<>(authEncryptionInterfaceMap.values());
        log.info("发现{}种认证方式", authEncryptionInterfaces.size());
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {
        HttpServletRequest httpServletRequest = (HttpServletRequest)servletRequest;

        //1. 放过匹配设置的路径
        String servletPath = httpServletRequest.getRequestURI();

        boolean isStaticPage = RequestUrlUtils.isStaticPage(servletPath);
        // Requests that match here never reach the token cache and get no BiTokenKey set.
        boolean isOpenApi =  RequestUrlUtils.isOpenApi(servletPath, excludeUrlPatterns);
        if (isOpenApi || isStaticPage) {
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }

        //2. 认证
        UserInfo authorizedUserInfo = null;
        String token = null;
        String tokenKey = null;

        for(AuthEncryptionInterface authEncryption : authEncryptionInterfaces) {
            tokenKey = authEncryption.tokenKey();
            token = authEncryption.token(httpServletRequest);
            // A provider whose token is empty is skipped, so neither the cache nor decode is
            // consulted for it.
            if(StringUtils.isEmpty(token)) {
                continue;
            }

            // A cache hit skips decode entirely, so a cached token is accepted without being
            // parsed again.
            authorizedUserInfo = tokenManager.getUser(token);

            if(null != authorizedUserInfo) {
                break;
            }

            try {
                // Reached only on a cache miss. A null result or any exception moves on to the
                // next provider rather than failing the request.
                authorizedUserInfo = authEncryption.decode(httpServletRequest);
                if(null == authorizedUserInfo) {
                    continue;
                }
            } catch (Exception e) {
                log.info("Parse Token Error:" + authEncryption.getClass());
                continue;
            }

            // Leaves token and tokenKey holding this provider's values, which are the ones used
            // below.
            break;
        }

        //3. 返回401
        if (null == authorizedUserInfo) {
            // Only the status is set and the chain is not called, so no downstream filter or
            // servlet runs.
            noAuth((HttpServletResponse) servletResponse);
            return;
        }


        BiTokenKey.set(httpServletRequest, tokenKey);

        //4. 设置缓存并刷新过期时间
        tokenManager.putUserOrRefreshExpire(token, authorizedUserInfo);
        filterChain.doFilter(servletRequest, servletResponse);
    }

    @Override
    public void destroy() {
        authEncryptionInterfaces = null;
    }

    private void noAuth(HttpServletResponse httpServletResponse) {
        httpServletResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    }
}
