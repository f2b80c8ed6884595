package com.calnelor.bi.commons.authority.usercenter.feign.request;

import lombok.Data;

/**
 * 管理系统 - 查询用户额外的信息 请求模型
 *
 */
@Data
public class MsGetUserExtraInfoRequest {

    /**
     * 是否查询关联部门
     */
    private boolean orgs;

    /**
     * 是否查询关联公司
     */
    private boolean companies;

    /**
     * 是否查询关联权限
     */
    private boolean resources;

    /**
     * 是否查询公司的父集公司
     */
    private boolean parentCompanies;

    /**
     * 是否查询负责（维护）部门
     */
    private boolean currentOrgs;

    /**
     * 应用类型ID
     */
    private int appId;
}
