package com.calnelor.bi.commons.authority.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 可以注解在controller类上,也可以注解在方法上
 *      方法上: 当前方法不需要鉴权
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface WithoutAuth {

    /**
     * 是否必须不需要鉴权
     * @return
     */
    boolean required() default true;
}
