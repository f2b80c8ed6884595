/*
 * Exposes a GET endpoint that takes the current request's user and calls the user center through a
 * Feign client, with that user's access token and a configured app id. It returns the resource
 * codes parsed from the JSON in the reply. The resource set already held on the request user is
 * only printed, not returned.
 */
package com.calnelor.bi.datasource.server;

import com.calnelor.bi.commons.authority.usercenter.feign.client.UserExtraInfoClientService;
import com.calnelor.bi.commons.authority.usercenter.feign.request.MsGetUserExtraInfoRequest;
import com.calnelor.bi.commons.authority.usercenter.feign.response.ExtraInfoModel;
import com.calnelor.bi.commons.authority.usercenter.feign.response.MsGetUserExtraInfoResponse;
import com.calnelor.bi.commons.integration.user.beans.UserInfo;
import com.calnelor.bi.commons.integration.user.utils.RequestUserContext;
import com.calnelor.bi.commons.webcore.msg.ResponseMsg;
import com.calnelor.tenantsecurity.utils.JsonUtils;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api("测试")
@RestController
@RequestMapping(value = "/pentaho/security/test/v1", produces = "application/json;charset=UTF-8")
public class TestController {


    /**
     * Kept as a string and parsed on each request; it defaults to "100" when the property is
     * absent.
     */
    @Value("${xforce.platforms.usercenter.appid:100}")
    private String appid;


    @Autowired
    private UserExtraInfoClientService userExtraInfoClientService;


    @ApiOperation("用户中心获取资源码集合")
    @GetMapping("/user-center/resources")
    public ResponseMsg userCenterResources() throws IOException {
        UserInfo userInfo = RequestUserContext.get();
        Set<String> resources = userInfo.getResources();
        System.out.println(resources);
        String accessToken = userInfo.getAccessToken();

        MsGetUserExtraInfoRequest msGetUserExtraInfoRequest = new MsGetUserExtraInfoRequest();
        // A non-numeric property value throws NumberFormatException here, so every call to this
        // endpoint fails until the configuration changes.
        int appId = Integer.parseInt(appid);
        msGetUserExtraInfoRequest.setAppId(appId);
        // Asks the user center to include resource codes in the extra info it returns.
        msGetUserExtraInfoRequest.setResources(true);
        //获取用户信息
        MsGetUserExtraInfoResponse msGetUserExtraInfoResponse = userExtraInfoClientService.userExtraInfo(accessToken, msGetUserExtraInfoRequest);
        // The reply carries its payload as a JSON string, so it needs a second parse into
        // ExtraInfoModel before the codes can be read.
        ExtraInfoModel extraInfoModel = JsonUtils.fromJson(msGetUserExtraInfoResponse.getInfoJson(), ExtraInfoModel.class);
        Set<String> resourceCodes = extraInfoModel.getResourceCodes();
        return ResponseMsg.success(resourceCodes);
    }


}
