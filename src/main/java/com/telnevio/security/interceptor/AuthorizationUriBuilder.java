/*
 * Accumulates authorization rules as entries whose key is a "(METHODS):uri" pattern string and
 * whose value is a set of upper-cased, sorted role names. The add and with calls chain, and build
 * hands back the accumulated list.
 */
package com.telnevio.security.interceptor;

import com.telnevio.common.BusinessException;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeSet;

public class AuthorizationUriBuilder {

	private ArrayList<Map.Entry<String, Collection<String>>> oauth2UserUriRules = new ArrayList<>();

	public AuthorizationUriBuilder with(HttpAction httpAction, String uri, String... rolesAuthorization) {
		return add(httpAction, uri, rolesAuthorization);
	}

	public AuthorizationUriBuilder add(final HttpAction httpAction, final String uri, final String... rolesAuthorization) {
		String pathRegex = buildPathRegularExpression(httpAction, uri);
		// A TreeSet sorts the roles and drops duplicates. Upper-casing first means "role_user" and
		// "ROLE_USER" collapse into a single entry.
		Collection<String> roles = new TreeSet<String>();
		for (String role: rolesAuthorization) {
			roles.add(role.toUpperCase());
		}
		oauth2UserUriRules.add(new AbstractMap.SimpleImmutableEntry<String, Collection<String>>(pathRegex, roles));
		return this;
	}

	public void reset() {
		// This assigns a new list rather than clearing the old one, so a collection already
		// returned by build keeps its entries.
		oauth2UserUriRules = new ArrayList<>();
	}

	/**
	 * A null action throws BusinessException with code 1000. The uri is inserted unchanged, so PUT
	 * with "/api/x" yields "(PUT):/api/x".
	 */
	public static String buildPathRegularExpression(HttpAction httpAction, final String uri) {
		if (null == httpAction) {
			throw new BusinessException("invalid methodes and uri", 1000);
		}
		return String.format("(%s):%s", httpAction.getValue(), uri);
	}

	/**
	 * This returns the builder's internal list itself, so later add calls also appear in a
	 * collection returned earlier.
	 */
	public Collection<Map.Entry<String, Collection<String>>> build() {
		return oauth2UserUriRules;
	}
}
