package com.telnevio.security.config;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * To include in the spring context for the sql server daos.
 */
@Configuration
@ComponentScan(basePackages = { "com.telnevio.security.web",
		"com.telnevio.security.service", "com.telnevio.security.dao.sqlserver" })
public class UserServiceSqlServerConfig {

}
