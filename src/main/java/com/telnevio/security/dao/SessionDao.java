/*
 * Declares the persistence contract for user sessions, together with the table and column names
 * that the implementations use to build their SQL. A renamed column therefore has to be changed
 * here to reach every query built from these constants.
 */
package com.telnevio.security.dao;

import com.telnevio.security.domain.Session;

import java.util.Collection;

/**
 * To manage the session entity
 * 
 */
public interface SessionDao {

	String TABLE_NAME = "Session";

	String COLUMN_NAME_ID = "id";
	String COLUMN_NAME_ACCESSTOKEN = "accessToken";
	String COLUMN_NAME_APIINVOCATIONCOUNT = "apiInvocationCount";
	String COLUMN_NAME_CREATEDDATE = "createdDate";
	String COLUMN_NAME_EXPIRESTIME = "expiresTime";
	String COLUMN_NAME_LASTACCESSTIME = "lastAccessTime";
	String COLUMN_NAME_ROLES = "roles";
	String COLUMN_NAME_USERACCOUNTID = "userAccountId";

	String COLUMN_NAME_EXPIRE_POLICY = "expirePolicy";

	public Session findByAccessToken(String accessToken);

	public Collection<Session> findByUserId(Long userId);

	public void add(Session domain);

	public void update(Session domain);

	public void remove(Collection<Session> domains);

	public Collection<Session> findExpiredItems(int limit);

	public int deleteExpiredItems();

}
