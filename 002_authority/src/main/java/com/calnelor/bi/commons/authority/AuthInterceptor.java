/*
 * Authenticates each Spring MVC request before its handler runs, then checks menu permissions.
 * Static pages, open APIs listed in the exclude config, and handlers marked WithoutAuth pass
 * straight through. For every other request, the AuthEncryptionInterface beans are tried in turn;
 * they are collected once at startup into a shared static list. For each strategy, a token is
 * first looked up in the token cache and otherwise decoded, and the first user found wins. That
 * user is cached, recorded in RequestUserContext and checked against HasMenu. Any failure answers
 * 401, and afterCompletion clears the context.
 */
package com.calnelor.bi.commons.authority;

import com.google.common.collect.Maps;
import com.calnelor.bi.commons.authority.anno.HasMenu;
import com.calnelor.bi.commons.authority.anno.WithoutAuth;
import com.calnelor.bi.commons.authority.encryptions.AuthEncryptionInterface;
import com.calnelor.bi.commons.authority.service.TokenManagerService;
import com.calnelor.bi.commons.integration.user.beans.UserInfo;
import com.calnelor.bi.commons.integration.user.utils.BiTokenKey;
import com.calnelor.bi.commons.integration.user.utils.RequestUserContext;
import com.calnelor.bi.commons.jdk.util.UUIDUtil;
import com.calnelor.bi.commons.webcore.util.ApplicationUtil;
import com.calnelor.bi.commons.webutils.RequestUrlUtils;
import com.calnelor.bi.commons.webutils.authexclude.AuthExcludeConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.util.CollectionUtils;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 授权
 *
 */
@EnableConfigurationProperties({AuthExcludeConfig.class})
public class AuthInterceptor implements HandlerInterceptor, InitializingBean {
    private static final Logger log = LoggerFactory.getLogger(AuthInterceptor.class);

    // Static, so every interceptor instance shares one list; it stays null until
    // afterPropertiesSet runs, and its order decides which strategy is tried first.
    private static List<AuthEncryptionInterface> authEncryptionInterfaces;

    @Autowired
    private ApplicationUtil applicationContextHolder;
    @Autowired
    private AuthExcludeConfig authExcludeConfig;
    @Autowired
    private TokenManagerService tokenManagerService;

    @Override
    public void afterPropertiesSet() throws Exception {
        // Picks up every strategy bean in the context, so adding an AuthEncryptionInterface bean
        // adds a login method without touching this class.
        final Map<String, AuthEncryptionInterface> authEncryptionInterfaceMap = applicationContextHolder.getApplicationContext().getBeansOfType(AuthEncryptionInterface.class);
        authEncryptionInterfaces = new ArrayList<>(authEncryptionInterfaceMap.values());
        log.debug("发现{}种认证方式", authEncryptionInterfaces.size());
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
        // Clears the user set by registerUserInfo so it does not outlive the request that set it.
        RequestUserContext.remove();
    }

    @Override
    @SuppressWarnings("all")
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // Each check below returns early, so the cheapest exemptions by URI are tested before any
        // handler inspection or token work.
        String requestURI = request.getRequestURI();
        //静态资源不认证
        if(RequestUrlUtils.isStaticPage(requestURI)) {
            return true;
        }

        //开放接口不认证
        if(RequestUrlUtils.isOpenApi(requestURI, authExcludeConfig.getExclude())) {
            return true;
        }

        //无需认证
        if(withoutAuth(handler)) {
            return true;
        }

        //注册用户信息（会缓存）（认证）
        final UserInfo authorizedUserInfo = registerUserInfo(request);
        if(authorizedUserInfo == null) {
            noAuth(response, requestURI);
            return false;
        }

        //菜单权限的话，没有就拦截
        HasMenu hasMenu = ((HandlerMethod)handler).getMethodAnnotation(HasMenu.class);
        if(!hasMenu(hasMenu,authorizedUserInfo)) {
            noAuth(response, requestURI);
            return false;
        }
        return true;
    }

    //看下前端发送的cookie集合
    private void debugCookies(HttpServletRequest request) {
        final Cookie[] cookies = request.getCookies();
        if (ArrayUtils.isEmpty(cookies)) {
            log.debug("无cookie");
            return;
        }

        String cookieNamesStr = "";
        log.debug("----------------Cookie debug begin----------------");
        for (Cookie cookie : cookies) {
            cookieNamesStr += cookie.getName();
            cookieNamesStr += ",";
        }
        log.debug(cookieNamesStr);
        log.debug("----------------Cookie debug   end----------------");
    }


    private UserInfo registerUserInfo(HttpServletRequest request) {
        UserInfo authorizedUserInfo = null;
        String token = null;
        String tokenKey = null;
        // Keyed by strategy class name, so each strategy keeps at most one error; these are logged
        // only if every strategy fails.
        final Map<String, Exception> exceptions = Maps.newHashMap();
        final String batchId = UUIDUtil.gen();
        log.debug("{}:获取用户信息------------------------start", batchId);
        for(AuthEncryptionInterface authEncryptionInterface : authEncryptionInterfaces) {
            log.debug("{}:获取用户信息方式:{}", batchId, authEncryptionInterface.getClass().getSimpleName());
            tokenKey = authEncryptionInterface.tokenKey();
            log.debug("{}:获取用户信息Key:{}", batchId, tokenKey);
            //获取token
            token = authEncryptionInterface.token(request);
            // The token value is masked in the log; only whether it is present is shown.
            log.debug("{}:获取用户信息Token:{}", batchId, StringUtils.isEmpty(token) ? "" : "******");
            if(StringUtils.isEmpty(token)) {
                log.error("{}:{}获取用户信息Token为空", batchId, authEncryptionInterface.getClass().getSimpleName());
                continue;
            }
            //先从缓存中获取用户，如果有就直接用缓存中的
            authorizedUserInfo = tokenManagerService.getUser(token);
            // A cache hit ends the loop without calling decode, so a cached user keeps whatever
            // access token it was stored with.
            if(authorizedUserInfo != null) {
                log.debug("{}:{}获取用户信息缓存", batchId, authEncryptionInterface.getClass().getSimpleName());
                break;
            }
            //以token解析用户信息
            try {
                authorizedUserInfo = authEncryptionInterface.decode(request);
                // A null result counts as a miss rather than an error, so nothing is recorded in
                // exceptions for that strategy.
                if(authorizedUserInfo == null) {
                    continue;
                }
                // The raw token is stored on the user so later code can pass it on.
                authorizedUserInfo.setAccessToken(token);
                log.debug("{}:认证成功,认证方式为:{}",batchId, authEncryptionInterface.getClass());
            } catch (Exception e) {
                log.debug("{}:{}认证失败,认证方式为:{}", batchId, authEncryptionInterface.getClass(), e.getMessage());
                exceptions.put(authEncryptionInterface.getClass().getName(), e);
                continue;
            }
            // Reached only after a successful decode, so the first strategy that yields a user
            // stops the search.
            break;
        }
        log.debug("{}:获取用户信息------------------------end", batchId);

        // After a successful break, token and authorizedUserInfo belong to the same strategy;
        // after a full miss, authorizedUserInfo is null.
        if(StringUtils.isEmpty(token) || (authorizedUserInfo == null)) {
            log.error("所有认证方式都失败,详细日志 ↓↓↓↓↓↓");
            for(Map.Entry<String, Exception> error : exceptions.entrySet()) {
                log.error(error.getKey(), error.getValue());
            }
            return null;
        }

        //标准化tokenKey
        BiTokenKey.set(request, tokenKey);
        log.debug("{}:获取用户信息为:{}", batchId, authorizedUserInfo);
        // Runs on both cache hits and fresh decodes, so each authenticated request keeps the
        // cached entry alive.
        tokenManagerService.putUserOrRefreshExpire(token, authorizedUserInfo);
        RequestUserContext.set(authorizedUserInfo);
        return authorizedUserInfo;
    }

    /**
     * 有没有菜单权限
     */
    private boolean hasMenu(HasMenu hasMenu,UserInfo authorizedUserInfo){
        // A missing annotation or one with no codes means the method needs no menu permission.
        if(hasMenu ==null || ArrayUtils.isEmpty(hasMenu.value()) ){
            return  true;
        }
        if(CollectionUtils.isEmpty(authorizedUserInfo.getMenus())){
            return false;
        }
        //倒序检查权限，缺任一即无权限
        for(int i=hasMenu.value().length-1;i>=0;i--){
            final String needPermission = hasMenu.value()[i];
            if(!authorizedUserInfo.getMenus().contains(needPermission)){
                return false;
            }
        }

        return true;
    }

    /**
     * 无需认证
     */
    private boolean withoutAuth(Object handler) {
        if (handler instanceof HandlerMethod) {
            final HandlerMethod handlerMethod = (HandlerMethod) handler;
            final WithoutAuth withoutAuth = handlerMethod.getMethodAnnotation(WithoutAuth.class);
            // An annotation on either the method or its controller class exempts the handler.
            if(withoutAuth == null && !handlerMethod.getBeanType().isAnnotationPresent(WithoutAuth.class)) {
                //需要认证
            } else {
                return true;
            }

        } else {
            return true;
        }
        return false;
    }

    private void noAuth(HttpServletResponse httpServletResponse, String requestURI) {
        //无权限的请求，禁止访问
        log.warn("无访问权限, 访问路径:{}", requestURI);
        // A refused request gets no afterCompletion, and the menu check refuses after the user is set.
        RequestUserContext.remove();
        // Only the status is set; no body is written, and preHandle returning false stops the
        // handler.
        httpServletResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    }

}
