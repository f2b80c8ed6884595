/*
 * Defines one method that supplies a DingTalk SDK robot send request.
 */
package com.calnelor.bi.dingtalk.requests;

import com.dingtalk.api.request.OapiRobotSendRequest;

public interface DingTalkRequest {

    /**
     * 获取请求
     * @return 钉钉机器人发送请求
     */
    OapiRobotSendRequest getRequest();
}
