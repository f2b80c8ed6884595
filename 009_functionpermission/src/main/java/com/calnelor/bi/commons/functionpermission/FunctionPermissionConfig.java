package com.calnelor.bi.commons.functionpermission;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class FunctionPermissionConfig implements WebMvcConfigurer {

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(functionPermissionInterceptor());
    }

    @Bean
    public HandlerInterceptor functionPermissionInterceptor() {
        return new FunctionPermissionInterceptor();
    }
}
