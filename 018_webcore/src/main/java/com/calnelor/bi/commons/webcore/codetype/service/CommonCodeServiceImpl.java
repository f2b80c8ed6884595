/*
 * Serves common-code lookups as a Spring service by handing each call unchanged to the MyBatis
 * CommonCodeDao, with no caching or validation.
 */
package com.calnelor.bi.commons.webcore.codetype.service;

import com.calnelor.bi.commons.webcore.bean.SelectorBean;
import com.calnelor.bi.commons.webcore.codetype.dao.CommonCodeDao;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CommonCodeServiceImpl implements CommonCodeService {

    @Autowired
    private CommonCodeDao commonCodeDao;

    @Override
    public List<SelectorBean> findCommonCodesByType(String type) {
        return commonCodeDao.findCommonCodesByType(type);
    }

    @Override
    public String findNameByTypeAndCode(String type, String code) {
        // When no row matches the type and code, MyBatis returns null here rather than throwing.
        return commonCodeDao.findNameByTypeAndCode(type, code);
    }
}
