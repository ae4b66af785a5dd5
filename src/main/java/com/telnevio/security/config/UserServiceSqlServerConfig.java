package com.telnevio.security.config;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * To include in the spring context for the sql server daos.
 */
@Configuration
@ComponentScan(basePackages = { "com.goldengekko.security.web",
		"com.goldengekko.security.service", "com.goldengekko.security.dao.sqlserver" })
public class UserServiceSqlServerConfig {

}
