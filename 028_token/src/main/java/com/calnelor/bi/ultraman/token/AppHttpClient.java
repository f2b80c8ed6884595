/*
 * Sends GET and POST requests through the shared OkHttpInstance with an access-token header
 * attached. Each method first asks the injected TokenManager for the header name and current value
 * and stores them in the reused header map. It then delegates to the matching OkHttpInstance call,
 * returning either the raw body string or the body mapped to the given class. Any failure is
 * logged with the URL and rethrown unchecked.
 */
package com.calnelor.bi.ultraman.token;

import com.google.common.collect.Maps;
import com.calnelor.bi.commons.http.OkHttpInstance;

import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 携带访问token发送HTTP请求的工具
 */
@Component
public class AppHttpClient {

  private static final Logger log = LoggerFactory.getLogger(AppHttpClient.class);

  /**
   * The bean name comes from this property and defaults to AppTokenManager; setting it to
   * UserTokenManager selects the other implementation.
   */
  @Resource(name ="${xforce.tenant.security.auth.implementation:AppTokenManager}")
  private TokenManager tokenManager;

  @Autowired
  private OkHttpInstance okHttpInstance;

  /**
   * The map is kept across calls, and each request overwrites its single token entry before
   * sending.
   */
  private Map<String, String> header = Maps.newHashMap();

  /**
   * 方法描述：  GET方法
   *
   * @return 响应内容
   */
  public String senGet(String url, Map<String, String> data){
    header.put(tokenManager.getAccessTokenKey(), tokenManager.getAccessTokenValue());

    try {
      return okHttpInstance.getToString(url, data, header);
    } catch (Exception e) {
      // Only the URL is logged here, while the cause travels inside the wrapped RuntimeException.
      log.error("请求异常:{}", url);
      throw new RuntimeException(e);
    }
  }

  /**
   * 方法描述：get方法带返回
   */
  public <T> T senGet(String url, Map<String, String> data, Class<T> clazz){
    header.put(tokenManager.getAccessTokenKey(), tokenManager.getAccessTokenValue());

    try {
      return okHttpInstance.getToClass(url, data, header, clazz);
    } catch (Exception e) {
      log.error("请求异常:{}", url);
      throw new RuntimeException(e);
    }
  }

  /**
   * 方法描述： BODY方法
   *
   * @return 响应内容
   */
  public String sendPost(String url, Object data) {
    header.put(tokenManager.getAccessTokenKey(), tokenManager.getAccessTokenValue());

    try {
      return okHttpInstance.postBodyToString(url, data, header);
    } catch (Exception e) {
      log.error("请求异常:{}", url);
      throw new RuntimeException(e);
    }
  }

  /**
   * 方法描述： BODY方法
   */
  public <T> T sendPost(String url, Object data, Class<T> clazz){
    header.put(tokenManager.getAccessTokenKey(), tokenManager.getAccessTokenValue());

    try {
      return okHttpInstance.postBodyToClass(url, data, header, clazz);
    } catch (Exception e) {
      log.error("请求异常:{}", url);
      throw new RuntimeException(e);
    }
  }

}
