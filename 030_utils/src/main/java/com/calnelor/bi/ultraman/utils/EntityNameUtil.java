/*
 * Builds lower-underscore names from camel-case codes: table names join the fixed prefix, type
 * name, entity id and converted code with underscores, while field names are converted and then
 * have ".id" turned into "_id".
 */
package com.calnelor.bi.ultraman.utils;

import com.google.common.base.CaseFormat;
import com.calnelor.bi.ultraman.utils.bean.EntityType;

import org.springframework.util.Assert;

public class EntityNameUtil {
    /**
     * 表名
     * @param entityId
     * @param type
     * @param entityCode
     * @return
     */
    public static String tableNameConvert(String entityId,EntityType type,String entityCode){
        // For example, entityId "a1", a type whose name is "x" and code "orderItem" give
        // "ultraman_x_a1_order_item".
        Assert.hasText(entityId,"APPID不能为空");
        Assert.notNull(type,"type不能为空");
        //驼峰转下划线
        return "ultraman_"+type.getName()+"_"+entityId+"_"+ CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE,entityCode);
    }

    /**
     * 字段名
     * @param fieldCode
     * @return
     */
    public static String fieldNameConvert(String fieldCode){
        //驼峰转下划线
        String dwField = CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE,fieldCode);
        //替换 .id 为 _id
        return replaceDotId(dwField);
    }

    public static String replaceDotId(String fieldCode){
        // Every ".id" occurrence is replaced, so "user.idx" also becomes "user_idx".
        return fieldCode.replace(".id","_id");
    }

}
