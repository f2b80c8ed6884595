package com.calnelor.bi.dingtalk;

import com.dingtalk.api.DefaultDingTalkClient;
import com.dingtalk.api.DingTalkClient;
import com.dingtalk.api.response.OapiRobotSendResponse;
import com.calnelor.bi.dingtalk.exceptions.DingTalkException;

import java.net.URLEncoder;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.springframework.beans.factory.annotation.Value;

/**
 * 钉钉消息通知实现
 */
public class DingTalkRobot {
    @Value("${thirdParty.dingTalk.accessToken:}")
    private String accessToken;
    @Value("${thirdParty.dingTalk.secure:}")
    private String secure;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getSecure() {
        return secure;
    }

    public void setSecure(String secure) {
        this.secure = secure;
    }

    /**
     * @param request Message Object
     * @see DingTalkRequest
     */
    public OapiRobotSendResponse send(DingTalkRequest request) {
        // A new client is built per message because the URL carries a timestamp and signature
        // computed at call time.
        DingTalkClient dingTalkClient=  new DefaultDingTalkClient(getRequestUrl());
        try {
            // Any failure, including Errors, is rethrown as DingTalkException with the cause kept.
            return dingTalkClient.execute(request.getRequest());
        }catch (Throwable e){
            throw new DingTalkException("钉钉机器人发送消息异常",e);
        }
    }

    private String getRequestUrl() {
        Long timestamp = System.currentTimeMillis();
        try {
            // The signed text is the millisecond timestamp, a newline, then the secret, which is
            // also the HMAC key.
            String stringToSign = timestamp + "\n" + secure;
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secure.getBytes("UTF-8"), "HmacSHA256"));
            byte[] signData = mac.doFinal(stringToSign.getBytes("UTF-8"));
            // Base64 output can contain '+', '/' and '=', so it is URL-encoded before going into
            // the query string.
            String sign = URLEncoder.encode(new String(Base64.encodeBase64(signData)), "UTF-8");
            return String.format("https://oapi.dingtalk.com/robot/send?access_token=%s&timestamp=%s&sign=%s", accessToken, timestamp , sign);

        }catch (Throwable throwable){
            throw new DingTalkException("钉钉机器人生成签名值异常",throwable);
        }
    }
}
