/*
 * Spring configuration for App Engine that scans the web, service and dao.gae packages. Its
 * constructor sets the static App Engine flag on the user security service. Each bean method
 * builds an App Engine cache or email manager, hands one to the injected service and returns one
 * as a bean, so these methods depend on the field already being injected.
 */
package com.telnevio.security.config;

import com.telnevio.security.cache.CacheService;
import com.telnevio.security.cache.GaeCacheServiceImpl;
import com.telnevio.security.service.EmailManager;
import com.telnevio.security.service.GaeEmailManager;
import com.telnevio.security.service.UserSecurityService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * To include in the spring context for google app engine enabling memcache.
 */
@Configuration
@ComponentScan(basePackages = { "com.telnevio.security.web",
		"com.telnevio.security.service", "com.telnevio.security.dao.gae" })
public class UserServiceGaeConfig {

	@Autowired
	private UserSecurityService userSecurityService;

	public UserServiceGaeConfig() {
		UserSecurityService.setGAEServer(true);
	}

	/**
	 * private local cache
	 */
	@Bean
	public CacheService gaeCacheServiceImpl() {
		CacheService cache = new GaeCacheServiceImpl();
		userSecurityService.setMemCacheService(cache);
		return cache;
	}

	/**
	 * For password reset emails.
	 */
	@Bean
	public EmailManager emailManagerImpl() {
		EmailManager emailManager = new GaeEmailManager();
		userSecurityService.setEmailManager(new GaeEmailManager());
		return emailManager;
	}

}
