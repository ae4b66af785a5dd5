package com.telnevio.security.config;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * To include in the spring context outside google app engine, using the
 * database daos.
 */
@Configuration
@ComponentScan(basePackages = { "com.telnevio.security.web",
		"com.telnevio.security.service", "com.telnevio.security.dao.database" })
public class UserServiceNoneGaeConfig {

}
