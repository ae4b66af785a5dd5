package com.telnevio.security.service;

import com.telnevio.security.dao.SessionDao;
import com.telnevio.security.domain.Session;

import java.util.Collection;

/**
 * Stores login sessions, which are looked up by the raw access token.
 */
public interface SessionService {

	Session findByAccessToken(String accessToken);

	/**
	 * The stored form of a raw access token, which also keys its session in the cache.
	 */
	String encodeToken(String token);

	/**
	 * maxSize caps how many expired sessions one call returns.
	 */
	Collection<Session> findExpiredItems(int maxSize);

	void create(Session domain);

	void update(Session domain);

	void delete(Collection<Session> domains);

	SessionDao getDao();

}
