/*
 * JPA entity holding the state of one session: its access token, the owning user account id,
 * granted roles, creation, expiry and last-access times, an expiry policy value, an invocation
 * counter, a refresh-token flag and a locale. It has no behaviour of its own. Each accessor reads
 * or writes one field directly, so any rule about expiry, counting or refresh lives with the
 * callers.
 */
package com.telnevio.security.domain;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

import javax.persistence.Basic;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * The unique constraint on accessToken means no two stored sessions can share a token, so
 * persisting a duplicate token fails at the database.
 */
@Entity
@Table(uniqueConstraints = { @UniqueConstraint(columnNames = "accessToken") })
public class Session implements Serializable {

	private static final long serialVersionUID = -6773192827622578028L;

	// There is no generation strategy on the id, so the caller must assign it before the entity is
	// persisted.
	@Id
	private Long id;

	@Basic
	private String accessToken;

	@Basic
	private Long userAccountId;

	// The counter is a boxed Long and stays null until set, so code that increments it has to
	// handle null first.
	@Basic
	private Long apiInvocationCount;

	@Basic
	private Date createdDate;

	@Basic
	private Collection<String> roles;

	@Basic
	private Date expiresTime;

	@Basic
	private Date lastAccessTime;

	@Basic
	private Long expirePolicy;

	// Being a primitive, this flag reads as false on a new session until it is set.
	private boolean refreshTokenActivated;

	private Locale language;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public Long getUserAccountId() {
		return userAccountId;
	}

	public void setUserAccountId(Long userId) {
		this.userAccountId = userId;
	}

	// This returns the collection instance the session holds, not a copy, so changes made through
	// it alter this session's roles.
	public Collection<String> getRoles() {
		return roles;
	}

	public void setRoles(Collection<String> roles) {
		this.roles = roles;
	}

	public Date getExpiresTime() {
		return expiresTime;
	}

	public void setExpiresTime(Date expiresTime) {
		this.expiresTime = expiresTime;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	public Date getLastAccessTime() {
		return lastAccessTime;
	}

	public void setLastAccessTime(Date lastAccessTime) {
		this.lastAccessTime = lastAccessTime;
	}

	public Long getExpirePolicy() {
		return expirePolicy;
	}

	public void setExpirePolicy(Long expirePolicy) {
		this.expirePolicy = expirePolicy;
	}

	public boolean isRefreshTokenActivated() {
		return refreshTokenActivated;
	}

	public void setRefreshTokenActivated(boolean refreshTokenActivated) {
		this.refreshTokenActivated = refreshTokenActivated;
	}

	public Long getApiInvocationCount() {
		return apiInvocationCount;
	}

	public void setApiInvocationCount(Long apiInvocationCount) {
		this.apiInvocationCount = apiInvocationCount;
	}

	public Locale getLanguage() {
		return language;
	}

	public void setLanguage(Locale language) {
		this.language = language;
	}

}
