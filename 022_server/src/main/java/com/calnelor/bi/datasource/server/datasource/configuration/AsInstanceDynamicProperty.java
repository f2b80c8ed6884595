package com.calnelor.bi.datasource.server.datasource.configuration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 动态字段注解，对对象属性字段做动态修饰使用
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface AsInstanceDynamicProperty {

    /**
     * 属性展示名称
     * @return 属性展示名称
     */
    String showName();

    /**
     * 该属性是否是必须
     * @return false 不是必须 true: 是必须
     */
    boolean required() default true;
}
