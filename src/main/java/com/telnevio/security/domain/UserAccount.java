/*
 * A JPA entity holding one account row. A client app, a user with a password and a social user all
 * share this shape, and type tells them apart. Besides login data it holds the parent client,
 * roles, state, session settings and one-time tokens. Three getters carry @JsonIgnore, so the
 * secret and the reset and activation tokens stay out of serialized JSON.
 */
package com.telnevio.security.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * An account: a client app (client credentials), a user with a login name and password, or a
 * social user. The secret and the two tokens stay out of its JSON.
 */
@Entity
public class UserAccount implements Serializable {

	/**
	 * A fixed UID keeps the Java-serialized form readable across rebuilds for as long as the value
	 * is not changed.
	 */
	private static final long serialVersionUID = 4781262093614392610L;

	@Id
	private Long id;

	/**
	 * The login name: the client id for apps and the login name for users, and the value that
	 * findByUsername searches.
	 */
	@Basic
	private String clientId;

	/**
	 * Holds the BCrypt encoding of the password or client secret, never the raw text.
	 */
	@Basic
	private String clientSecret;

	@Basic
	private String createdBy;

	@Basic
	private Date createdDate;

	/**
	 * The id of the client account the user signed up under; a new password user's session
	 * lifetime comes from that account.
	 */
	@Basic
	private Long parentId;

	/**
	 * After this time the reset token is refused.
	 */
	@Basic
	private Date passwordResetExpiresTime;

	/**
	 * A random hex token, set when a reset is asked for and cleared once it is used.
	 */
	@Basic
	private String passwordResetToken;

	/**
	 * Role names, copied into each session at login.
	 */
	@Basic
	private Collection<String> roles;

	@Basic
	private String socialProvider;

	@Basic
	private String socialProviderUserId;

	/**
	 * One of the service's STATE values (0 inactive, 1 active, 2 pending).
	 */
	@Basic
	private Long state;

	/**
	 * One of the service's USER_TYPE values (1 client credentials, 2 username and password, 3
	 * social).
	 */
	@Basic
	private Long type;

	@Basic
	private String updatedBy;

	@Basic
	private Date updatedDate;

	@Basic
	private Long version;

	/**
	 * The value() of an ExpirePolicy (1 FIXED, 2 LAST_ACCESS); it is set on client accounts and
	 * applied to the sessions they issue.
	 */
	@Basic
	private Long expirePolicy;

	/**
	 * Session lifetime in seconds for logins under this client account; when null, the service
	 * default of 3600 is used.
	 */
	@Basic
	private Long expireInSeconds;

	/**
	 * Set only while the account is pending and cleared on activation.
	 */
	@Basic
	private String activateAccountToken;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	/**
	 * Marked on the getter only, so the value is left out of serialized JSON.
	 */
	@JsonIgnore
	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	public Long getParentId() {
		return parentId;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	public Date getPasswordResetExpiresTime() {
		return passwordResetExpiresTime;
	}

	public void setPasswordResetExpiresTime(Date passwordResetExpiresTime) {
		this.passwordResetExpiresTime = passwordResetExpiresTime;
	}

	@JsonIgnore
	public String getPasswordResetToken() {
		return passwordResetToken;
	}

	public void setPasswordResetToken(String passwordResetToken) {
		this.passwordResetToken = passwordResetToken;
	}

	public Collection<String> getRoles() {
		return roles;
	}

	public void setRoles(Collection<String> roles) {
		this.roles = roles;
	}

	public String getSocialProvider() {
		return socialProvider;
	}

	public void setSocialProvider(String socialProvider) {
		this.socialProvider = socialProvider;
	}

	public String getSocialProviderUserId() {
		return socialProviderUserId;
	}

	public void setSocialProviderUserId(String socialProviderUserId) {
		this.socialProviderUserId = socialProviderUserId;
	}

	public Long getState() {
		return state;
	}

	public void setState(Long state) {
		this.state = state;
	}

	public Long getType() {
		return type;
	}

	public void setType(Long type) {
		this.type = type;
	}

	public String getUpdatedBy() {
		return updatedBy;
	}

	public void setUpdatedBy(String updatedBy) {
		this.updatedBy = updatedBy;
	}

	public Date getUpdatedDate() {
		return updatedDate;
	}

	public void setUpdatedDate(Date updatedDate) {
		this.updatedDate = updatedDate;
	}

	public Long getVersion() {
		return version;
	}

	public void setVersion(Long version) {
		this.version = version;
	}

	public Long getExpirePolicy() {
		return expirePolicy;
	}

	public void setExpirePolicy(Long expirePolicy) {
		this.expirePolicy = expirePolicy;
	}

	public Long getExpireInSeconds() {
		return expireInSeconds;
	}

	public void setExpireInSeconds(Long expireInSeconds) {
		this.expireInSeconds = expireInSeconds;
	}

	@JsonIgnore
	public String getActivateAccountToken() {
		return activateAccountToken;
	}

	public void setActivateAccountToken(String activateAccountToken) {
		this.activateAccountToken = activateAccountToken;
	}
}
