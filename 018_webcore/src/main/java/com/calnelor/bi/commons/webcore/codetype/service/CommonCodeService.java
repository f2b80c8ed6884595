package com.calnelor.bi.commons.webcore.codetype.service;

import com.calnelor.bi.commons.webcore.bean.SelectorBean;

import java.util.List;

/**
 * 通用代码查询
 */
public interface CommonCodeService {
    /**
     * 根据代码类型查询所有代码信息
     *
     * @return 通用代码列表
     */
    List<SelectorBean> findCommonCodesByType(String type);

    /**
     * 根据类型、代码值查询名称
     *
     * @param type 通用代码类型
     * @param code 通用代码值
     * @return 名称
     */
    String findNameByTypeAndCode(String type, String code);
}
