/*
 * Declares a method-level annotation, kept at runtime so reflection can read it, naming the menu
 * resources required; an empty array is the default.
 */
package com.calnelor.bi.commons.authority.anno;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public  @interface HasMenu {
    /**
     * 需要拥有的菜单资源
     * @return
     */
    String[] value() default {};
}
