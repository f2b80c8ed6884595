package com.calnelor.bi.commons.webcore.codetype;

import com.calnelor.bi.commons.webcore.bean.SelectorBean;

import java.util.List;

/**
 * Looks up common code tables by type; implementations decide where the codes come from.
 */
public interface CommonCodeService {


  /**
   * 根据类别获取通用的表项
   *
   * @param type 类别
   * @return 代码名称列表
   */
  List<SelectorBean> findCommonCodesByType(String type);

  /**
   * 获取通用代码表的名称（基础代码）
   *
   * @param type     类别
   * @param codeName 代码
   * @return 名称
   */
  String findNameByTypeAndCode(String type, String codeName);
}
