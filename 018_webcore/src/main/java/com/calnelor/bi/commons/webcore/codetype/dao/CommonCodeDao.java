package com.calnelor.bi.commons.webcore.codetype.dao;

import com.calnelor.bi.commons.webcore.bean.SelectorBean;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * 通用代码查询
 *
 * 通用代码放在 bi_common_code 表中
 */
public interface CommonCodeDao {

    /**
     * 根据代码类型查询所有代码信息
     *
     * @return 通用代码列表
     */
    @Select("select code, name from bi_common_code where type = #{type} order by sort")
    List<SelectorBean> findCommonCodesByType(@Param("type") String type);


    /**
     * 根据类型、代码值查询名称
     *
     * @param type 通用代码类型
     * @param code 通用代码值
     * @return 名称
     */
    @Select("select name from bi_common_code where type = #{type} and code = #{code}")
    String findNameByTypeAndCode(@Param("type") String type, @Param("code") String code);
}
