/*
 * Mutable holder for a client id and secret together with the expiry settings that go with them.
 * The constructor sets every field, and each setter replaces one field afterwards.
 */
package com.telnevio.security.service;

public class ClientCredentials {

	private String clientId;
	private String clientSecret;
	private UserSecurityService.ExpirePolicy expirePolicy;
	/**
	 * Boxed Long, so it may be null. Nothing in this class checks it against expirePolicy.
	 */
	private Long expireInSeconds;

	public ClientCredentials(String clientId, String clientSecret, UserSecurityService.ExpirePolicy expirePolicy,
			Long expireInSeconds) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.expirePolicy = expirePolicy;
		this.expireInSeconds = expireInSeconds;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public UserSecurityService.ExpirePolicy getExpirePolicy() {
		return expirePolicy;
	}

	public void setExpirePolicy(UserSecurityService.ExpirePolicy expirePolicy) {
		this.expirePolicy = expirePolicy;
	}

	public Long getExpireInSeconds() {
		return expireInSeconds;
	}

	public void setExpireInSeconds(Long expireInSeconds) {
		this.expireInSeconds = expireInSeconds;
	}

}
