/*
 * Persists session records in the App Engine datastore through a private GaeDaoImpl subclass that
 * maps each Session field to an entity property of the same name. The public methods delegate to
 * one bean instance. Field lookups build equality filters from whichever probe fields are
 * non-null. Expiry handling queries sessions whose expiresTime is at or before the current moment.
 * Iterable results become collections through the shared static helper on UserAccountDaoImpl.
 */
package com.telnevio.security.dao.gae;

import com.google.appengine.api.datastore.Entity;
import com.telnevio.common.gaesupport.datastore.FilterDomain;
import com.telnevio.common.gaesupport.datastore.GaeDaoImpl;
import com.telnevio.security.dao.SessionDao;
import com.telnevio.security.domain.Session;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository("sessionDaoImpl")
public class SessionDaoImpl implements SessionDao {

	private SessionGaeDaoBean	daoBean	= new SessionGaeDaoBean();

	@Override
	public Session findByAccessToken(String accessToken) {
		return daoBean.findByAccessToken(accessToken);
	}

	@Override
	public Collection<Session> findByUserId(Long userId) {
		// A probe Session with only userAccountId set, for example 42, makes convert emit a single
		// userAccountId equality filter, so the sessions returned are those whose userAccountId
		// equals 42.
		Session domain = new Session();
		domain.setUserAccountId(userId);
		return findByFields(domain);
	}

	public Collection<Session> findByFields(Session domain) {
		// Reuses UserAccountDaoImpl's static converter, which hands back the Iterable itself when
		// it is already a List and otherwise copies it.
		return UserAccountDaoImpl.convert(daoBean.findByFields(domain));
	}

	@Override
	public void add(Session domain) {
		daoBean.persist(domain);
	}

	@Override
	public void update(Session domain) {
		daoBean.update(domain);
	}

	@Override
	public void remove(Collection<Session> domains) {
		daoBean.delete(domains);
	}

	@Override
	public Collection<Session> findExpiredItems(int limit) {
		// The cutoff is read from the clock once per call, and limit is passed straight through to
		// the query.
		return daoBean.findOlderByExpiresTime(new Date(System.currentTimeMillis()), limit);
	}

	@Override
	public int deleteExpiredItems() {
		// The expired sessions are loaded first so the same collection can be both deleted and
		// counted; the value returned is the size of that loaded list.
		Collection<Session> expired = daoBean.findOlderByExpiresTime(new Date(System.currentTimeMillis()), -1);
		daoBean.delete(expired);
		return expired.size();
	}

	// -------------------------
	// Private Classes
	// -------------------------

	private static class SessionGaeDaoBean extends GaeDaoImpl<Session, Long> {

		public SessionGaeDaoBean() {
			super(Session.class, Long.class);
		}

		@Override
		public void copyEntityToDomain(Entity core, Session domain) {
			domain.setAccessToken((String) getCoreProperty(core, "accessToken"));
			domain.setApiInvocationCount((Long) getCoreProperty(core, "apiInvocationCount"));
			domain.setCreatedDate((Date) getCoreProperty(core, "createdDate"));
			domain.setExpiresTime((Date) getCoreProperty(core, "expiresTime"));
			domain.setLastAccessTime((Date) getCoreProperty(core, "lastAccessTime"));
			// roles is written as a List by copyDomainToEntity and read back through an unchecked
			// cast to List<String>.
			domain.setRoles((List<String>) getCoreProperty(core, "roles"));
			domain.setUserAccountId((Long) getCoreProperty(core, "userAccountId"));
			domain.setExpirePolicy((Long) getCoreProperty(core, "expirePolicy"));
		}

		@Override
		protected void copyDomainToEntity(Session domain, Entity core) {
			populateEntityField(core, "accessToken", domain.getAccessToken());
			populateEntityField(core, "apiInvocationCount", domain.getApiInvocationCount());
			populateEntityField(core, "createdDate", domain.getCreatedDate());
			populateEntityField(core, "expiresTime", domain.getExpiresTime());
			populateEntityField(core, "lastAccessTime", domain.getLastAccessTime());
			populateEntityField(core, "roles", domain.getRoles());
			populateEntityField(core, "userAccountId", domain.getUserAccountId());
			populateEntityField(core, "expirePolicy", domain.getExpirePolicy());
		}

		@Override
		public String getPrimaryKeyColumnName() {
			return "id";
		}

		@Override
		public Long getSimpleKey(Session domain) {
			// Null-tolerant so the key of an absent session can be asked for; setSimpleKey below
			// dereferences domain directly and needs a non-null session.
			if (null == domain) {
				return null;
			}
			return domain.getId();
		}

		@Override
		public void setSimpleKey(Session domain, Long id) {
			domain.setId(id);
		}

		public final Session findByAccessToken(String accessToken) {

			FilterDomain filter = createEqualsFilter("accessToken", accessToken);
			return findUniqueBy(filter);
		}

		public final Collection<Session> findOlderByExpiresTime(Date date, int limit) {

			// The bound is inclusive: a session whose expiresTime equals the cutoff exactly counts
			// as expired.
			FilterDomain filter = createLessThanOrEqualFilter("expiresTime", date);
			Iterable<Session> iter = queryIterable(false, 0, limit, null, null, null, false, null, false, filter);

			// The query results are drained into a list so callers get a sized collection they can
			// iterate more than once; deleteExpiredItems deletes it and then reads its size.
			LinkedList<Session> sessionsList = new LinkedList<Session>();

			for (Session session : iter) {
				sessionsList.add(session);
			}

			return sessionsList;
		}

		private FilterDomain[] convert(Session domain) {

			List<FilterDomain> filters = new ArrayList<FilterDomain>();
			// A null probe yields an empty filter array rather than null.
			if (domain == null) {
				return filters.toArray(new FilterDomain[filters.size()]);
			}

			// Only userAccountId and accessToken take part; any other field set on the probe is
			// ignored, and when both are set the two filters are passed to the same query.
			if (null != domain.getUserAccountId()) {
				filters.add(createEqualsFilter("userAccountId", domain.getUserAccountId()));
			}

			if (null != domain.getAccessToken()) {
				filters.add(createEqualsFilter("accessToken", domain.getAccessToken()));
			}

			return filters.toArray(new FilterDomain[filters.size()]);
		}

		public Iterable<Session> findByFields(Session domain) {
			return queryIterable(false, -1, -1, null, null, null, false, null, false, convert(domain));
		}
	}
}
