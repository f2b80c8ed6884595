/*
 * Carries a user's extra details: parent companies, resource codes, assigned and available
 * organisations, and companies, with Lombok-generated accessors.
 */
package com.calnelor.bi.commons.usercenter.adapter.feign.response;

import com.calnelor.tenantsecurity.domain.Company;
import com.calnelor.tenantsecurity.domain.Org;
import lombok.Data;

import java.util.List;
import java.util.Set;

/**
 * Collection fields start as null until set, so readers must handle null; the Set fields keep no
 * duplicates as judged by each element's equals.
 */
@Data
public class ExtraInfoModel {

    /**
     * 父级company信息
     */
    protected Set<Company> parentCompanies;

    /**
     *资源
     */
    protected Set<String> resourceCodes;

    /**
     * 用户被分配到的机构列表
     */
    protected List<Org> orgs;

    /**
     * 用户可拥有的所有机构信息
     */
    protected List<Org> currentOrgs;

    /**
     * 用户所属的公司信息
     */
    protected Set<Company> companies;
}
