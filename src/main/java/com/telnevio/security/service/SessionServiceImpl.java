/*
 * Stores and finds login sessions through SessionDao without keeping the raw access token. create
 * replaces the token with its SHA-256 digest before saving. findByAccessToken digests the incoming
 * token the same way, so a raw token finds its session by matching digests. update and delete pass
 * their arguments to the DAO unchanged.
 */
package com.telnevio.security.service;

import com.telnevio.security.dao.SessionDao;
import com.telnevio.security.domain.Session;

import java.util.Collection;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.encoding.ShaPasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("sessionServiceImpl")
public class SessionServiceImpl implements SessionService {

	final protected static Logger LOG = LoggerFactory.getLogger(SessionServiceImpl.class);

	/**
	 * encodeToken passes a null salt, so the same token always gives the same digest. That
	 * repeatability is what lets a lookup by digest find the stored session.
	 */
	private final ShaPasswordEncoder encoder = new ShaPasswordEncoder(256);

	@Autowired
	private SessionDao dao;

	@Override
	public Session findByAccessToken(String token) {
		return dao.findByAccessToken(encodeToken(token));
	}

	/**
	 * Stored form is the hex digest of the token alone.
	 */
	@Override
	public String encodeToken(String token) {
		String encodeToken = encoder.encodePassword(token, null);
		LOG.debug("encode {}", encodeToken);
		return encodeToken;
	}

	@Override
	public Collection<Session> findExpiredItems(int limit) {
		return this.dao.findExpiredItems(limit);
	}

	@Override
	@Transactional
	public void create(Session domain) {
		// Mutates the caller's Session. After this call getAccessToken returns the digest, so read
		// the raw token before calling create.
		domain.setCreatedDate(new Date());
		domain.setAccessToken(encodeToken(domain.getAccessToken()));
		this.dao.add(domain);
		LOG.debug("domain created with new id {}", domain.getId());
	}

	@Override
	@Transactional
	public void update(Session domain) {
		// Stores the session as given, so its token must already be in digest form. Running
		// encodeToken on it again would digest the digest, and later lookups would miss.
		this.dao.update(domain);
	}

	@Override
	@Transactional
	public void delete(Collection<Session> domains) {
		this.dao.remove(domains);
	}

	@Override
	public SessionDao getDao() {
		return dao;
	}

}
