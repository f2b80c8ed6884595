package com.calnelor.bi.commons.authority.usercenter.feign.resourcecode;

import java.util.Set;

/**
 * 权限认证中心resourceCode拉取接口
 *
 */
public interface ResourceCodeClient {

    /**
     * kind of version code
     */
    String version();
    /**
     * 根据应用和用户查询权限code列表
     * @param appCode 应用code
     * @param userCode 用户code
     */
    Set<String> fetchResources(String appCode, String userCode) throws Exception;
}
