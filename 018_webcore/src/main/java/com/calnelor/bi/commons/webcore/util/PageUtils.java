/*
 * Wraps one page of query results with paging totals taken from PageHelper's PageInfo and page
 * position echoed from the request parameters.
 */
package com.calnelor.bi.commons.webcore.util;

import com.github.pagehelper.PageInfo;
import com.calnelor.bi.commons.webcore.bean.PageParamBean;
import com.calnelor.bi.commons.webcore.bean.PageResultBean;

import java.util.List;

public abstract class PageUtils {
    public static <T> PageResultBean getPageResult(List<T> pageList, PageParamBean pageParam) {
        PageInfo pageInfo = new PageInfo(pageList);
        PageResultBean pageResultBean = new PageResultBean();
        // The long total is cast to int, so counts above Integer.MAX_VALUE would wrap.
        pageResultBean.setAllCount((int) pageInfo.getTotal());
        pageResultBean.setPages(pageInfo.getPages());
        // Current page and page size are copied from the request, not from PageInfo.
        pageResultBean.setCurPage(pageParam.getCurPage());
        pageResultBean.setPageSize(pageParam.getPageSize());
        pageResultBean.setDatas(pageList);
        return pageResultBean;
    }
}
