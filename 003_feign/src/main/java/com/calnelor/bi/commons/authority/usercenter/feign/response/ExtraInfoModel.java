package com.calnelor.bi.commons.authority.usercenter.feign.response;

import lombok.Data;

import java.util.Set;

/**
 * 安全中心 - 查询用户额外的信息 响应模型
 *
 */
@Data
public class ExtraInfoModel {

    /**
     * 权限列表
     */
    protected Set<String> resourceCodes;
}
