/*
 * Holds the role names that the security module uses as authority strings. As interface fields
 * they are implicitly public, static and final, so any class can read them by naming the
 * interface.
 */
package com.telnevio.security.interceptor;

public interface UserRole {

	/**
	 * Each value equals its constant's name. Each also carries the ROLE_ prefix that Spring
	 * Security's default role checks expect, so a constant and its string can be used in either
	 * place without translation.
	 */
	public final static String ROLE_BACKOFFICE_ADMIN = "ROLE_BACKOFFICE_ADMIN";
	public final static String ROLE_ADMIN = "ROLE_ADMIN";
	public final static String ROLE_BRAND = "ROLE_BRAND";
	public final static String ROLE_DOMAIN = "ROLE_DOMAIN";
	public final static String ROLE_USER = "ROLE_USER";
	public final static String ROLE_WEB_SIGNUP = "ROLE_WEB_SIGNUP";
	public final static String ROLE_USER_PWD = "ROLE_USER_PWD";
	/**
	 * ROLE_USER_PWD and ROLE_USER_CREDENTIALS are distinct strings, so a check for one never
	 * matches the other.
	 */
	public static final String ROLE_USER_CREDENTIALS = "ROLE_USER_CREDENTIALS";
	public static final String ROLE_USER_FACEBOOK = "ROLE_USER_FACEBOOK"; // authenciation
																			// by
																			// social
																			// network
	public static final String ROLE_USER_GOOGLE = "ROLE_USER_GOOGLE"; // authenciation
																		// by
																		// social
																		// network
	public static final String ROLE_USER_TWITTER = "ROLE_USER_TWITTER"; // authenciation
																		// by
																		// social
																		// network
	public final static String ROLE_ANONYMOUS = "ROLE_ANONYMOUS"; // for
																	// anonymous
	public final static String ROLE_USER_STATE_INACTIVE = "ROLE_USER_STATE_INACTIVE";// user
																						// is
																						// not
																						// active
	public final static String ROLE_USER_SOCIAL = "ROLE_USER_SOCIAL";// user
																						// is
																						// login
																						// by
																						// social
																						// user
}
