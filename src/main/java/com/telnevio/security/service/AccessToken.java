package com.telnevio.security.service;

import com.fasterxml.jackson.annotation.JsonAnyGetter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The answer of a login: the raw token, its expiry time in epoch milliseconds and the user id;
 * extra fields appear in the JSON beside them.
 */
public class AccessToken {

	private final String accessToken;
	/**
	 * 0 when no session was made, as for a new pending account.
	 */
	private final long expiresIn;
	private final Long userId;
	/**
	 * Set only for social logins, where it is true for a newly created account.
	 */
	private Boolean socialFirstTime;
	private final Map<String, String> extraFields = new LinkedHashMap<String, String>();

	public AccessToken(String accessToken, long expiresIn, Long userId) {
		this.accessToken = accessToken;
		this.expiresIn = expiresIn;
		this.userId = userId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getExpiresIn() {
		return expiresIn;
	}

	public Long getUserId() {
		return userId;
	}

	public Boolean getSocialFirstTime() {
		return socialFirstTime;
	}

	public void setSocialFirstTime(Boolean socialFirstTime) {
		this.socialFirstTime = socialFirstTime;
	}

	/**
	 * A repeated name replaces the earlier value; names keep their insertion order.
	 */
	public void addExtraField(String name, String value) {
		extraFields.put(name, value);
	}

	/**
	 * Each entry is written as a top-level field of the JSON object, not nested under a name.
	 */
	@JsonAnyGetter
	public Map<String, String> getExtraFields() {
		return extraFields;
	}

}
