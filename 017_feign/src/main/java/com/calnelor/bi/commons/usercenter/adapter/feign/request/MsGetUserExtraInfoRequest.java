/*
 * Holds the choices for which extra user details to ask for, plus an application id; each choice
 * is a primitive boolean.
 */
package com.calnelor.bi.commons.usercenter.adapter.feign.request;

import lombok.Data;

/**
 * Lombok generates accessors, equals, hashCode and toString; unset choices read as false and an
 * unset appId reads as 0.
 */
@Data
public class MsGetUserExtraInfoRequest {

    /**
     * 是否返回orgs信息，默认false
     */
    private boolean orgs;

    /**
     * 是否返回companies信息，默认false
     */
    private boolean companies;

    /**
     * 是否返回资源信息，默认false
     */
    private boolean resources;

    /**
     * 是否返回parentCompanies信息，默认false
     */
    private boolean parentCompanies;

    /**
     * 是否返回currentOrgs信息，默认false
     */
    private boolean currentOrgs;

    /**
     * 应用id
     */
    private int appId;
}
