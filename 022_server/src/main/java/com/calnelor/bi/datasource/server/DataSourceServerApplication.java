/*
 * Starts the Spring Boot application for the data source server. It scans com.calnelor.bi for
 * components and registers every interface in any dao package under it as a MyBatis mapper. It
 * picks up servlet filters, servlets and listeners, and turns on annotation-driven transactions,
 * AspectJ proxies and scheduled tasks. XforceFileProperties is bound from configuration and can be
 * injected.
 */
package com.calnelor.bi.datasource.server;

import com.calnelor.bi.datasource.server.export.config.XforceFileProperties;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceTransactionManagerAutoConfiguration;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateJpaAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.ServletComponentScan;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * The excluded auto-configurations mean Spring Boot builds no DataSource, transaction manager or
 * JPA setup from properties. Any of these must be declared as beans under com.calnelor.bi, which
 * the scan covers.
 */
@SpringBootApplication(scanBasePackages = "com.calnelor.bi",
        exclude = {DataSourceAutoConfiguration.class, DataSourceTransactionManagerAutoConfiguration.class
                , HibernateJpaAutoConfiguration.class})
@MapperScan("com.calnelor.bi.**.dao")
@ServletComponentScan
@EnableTransactionManagement
@EnableAspectJAutoProxy
@EnableScheduling
@EnableConfigurationProperties(XforceFileProperties.class)
public class DataSourceServerApplication {
    // Command-line arguments are passed through to Spring, so they can override configuration
    // properties at startup.
    public static void main(String[] args) {
        SpringApplication.run(DataSourceServerApplication.class, args);
    }
}
