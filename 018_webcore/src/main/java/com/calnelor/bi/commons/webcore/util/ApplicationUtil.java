/*
 * Keeps the Spring application context in a static field when Spring hands it over, so any
 * instance can read the context or its first active profile.
 */
package com.calnelor.bi.commons.webcore.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class ApplicationUtil implements ApplicationContextAware{
    /**
     * Static, so it is shared by every instance and stays null until Spring calls the setter.
     */
    private static ApplicationContext applicationContextBean;
    public void setApplicationContext(ApplicationContext applicationContext)throws BeansException{
        applicationContextBean = applicationContext;
    }
    public String getActiveProfile(){
        // Returns only the first active profile; with no active profile the empty array throws
        // ArrayIndexOutOfBoundsException.
        return applicationContextBean.getEnvironment().getActiveProfiles()[0];
    }

    public ApplicationContext getApplicationContext() {
        return applicationContextBean;
    }
}
