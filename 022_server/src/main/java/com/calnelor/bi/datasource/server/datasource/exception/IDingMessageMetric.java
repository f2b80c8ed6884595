package com.calnelor.bi.datasource.server.datasource.exception;

import java.util.Map;

/**
 * Implementations supply the key/value pairs shown in a Ding error message.
 */
public interface IDingMessageMetric {

  /**
   * 构造钉钉异常消息中的信息，key：value 格式的内容
   * @return 返回钉钉异常信息中 key：value 格式的内容
   */
  Map<String, String> getDingMessageMetrics() throws Exception;
}
