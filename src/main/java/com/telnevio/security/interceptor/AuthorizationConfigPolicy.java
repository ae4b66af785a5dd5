/*
 * Interface for components that supply URI-to-role authorization rules through
 * getAuthorizationUris. It also carries shared constants: the full list of role names and a
 * ready-built rule set for the OAuth2 token endpoints.
 */
package com.telnevio.security.interceptor;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

public interface AuthorizationConfigPolicy extends UserRole {

	static Collection<String> ALL_ROLES = Arrays.asList("ROLE_ADMIN", "ROLE_BACKOFFICE_ADMIN", "ROLE_BRAND", "ROLE_DOMAIN", "ROLE_USER", "ROLE_WEB_SIGNUP", "ROLE_USER_CREDENTIALS", "ROLE_USER_PWD", "ROLE_USER_FACEBOOK", "ROLE_USER_GOOGLE", "ROLE_USER_TWITTER");

	/**
	 * A single shared, mutable builder. Rules added through it accumulate across all users of the
	 * constant unless reset is called.
	 */
	public static final AuthorizationUriBuilder AUTHORIZATION_URI_BUILDER = new AuthorizationUriBuilder();

	/**
	 * This builds two entries: "(GET):/api/oauth2/token/refresh" mapped to the sorted roles
	 * ROLE_USER_CREDENTIALS and ROLE_USER_PWD, and "(GET|POST):/api/oauth2/token" mapped to
	 * ROLE_ANONYMOUS and ROLE_USER.
	 */
	Collection<Map.Entry<String, Collection<String>>> oauth2UserRuledMethods = new AuthorizationUriBuilder().with(HttpAction.GET, "/api/oauth2/token/refresh", "ROLE_USER_PWD", "ROLE_USER_CREDENTIALS").add(HttpAction.GET_POST, "/api/oauth2/token", "ROLE_ANONYMOUS", "ROLE_USER").build();

	Collection<Map.Entry<String, Collection<String>>> getAuthorizationUris();
	
}
