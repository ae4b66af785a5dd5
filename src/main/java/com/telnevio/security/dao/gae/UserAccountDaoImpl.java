/*
 * Stores user accounts in the App Engine datastore through a private GaeDaoImpl subclass that
 * copies each UserAccount field to and from an entity property of the same name. The public DAO
 * methods delegate to one bean instance. Single lookups use an equality filter, search and paging
 * build filters from the non-null fields of a probe account, and clientId prefix search uses a
 * range on clientId. Each write stamps updatedDate with the current time. The static convert
 * helper turns query Iterables into collections and is also used by SessionDaoImpl.
 */
package com.telnevio.security.dao.gae;

import com.google.appengine.api.datastore.Entity;
import com.telnevio.common.ResponseList;
import com.telnevio.common.gaesupport.datastore.FilterDomain;
import com.telnevio.common.gaesupport.datastore.GaeDaoImpl;
import com.telnevio.security.dao.UserAccountDao;
import com.telnevio.security.domain.UserAccount;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository("userAccountDaoImpl")
public class UserAccountDaoImpl implements UserAccountDao {

	private UserAccountGaeDaoBean	dao	= new UserAccountGaeDaoBean();

	@Override
	public void add(UserAccount userAccount) {
		dao.persist(userAccount);
	}

	@Override
	public void add(Collection<UserAccount> userAccounts) {
		dao.persist(userAccounts);
	}

	@Override
	public ResponseList<UserAccount> getPage(int limit, String cursor) {
		return dao.queryPage(limit, cursor);
	}

	@Override
	public UserAccount findById(Long id) {
		return dao.findByPrimaryKey(null, id);
	}

	@Override
	public UserAccount findByClientId(String clientId) {
		return dao.findByClientId(clientId);
	}

	@Override
	public void update(UserAccount userAccount) {
		dao.update(userAccount);
	}

	public void remove(long id) {
		dao.delete(id);
	}

	public void remove(Iterable<UserAccount> userAccounts) {
		dao.delete(userAccounts);
	}

	@Override
	public Collection<UserAccount> findByFields(UserAccount domain) {
		// A probe with, for example, clientId and state set yields two equality filters passed
		// together; fields outside convert's list, such as roles or clientSecret, are ignored.
		return convert(dao.findByFields(domain));
	}

	@Override
	public Collection<UserAccount> findByClientIds(Collection<String> clientIds) {
		// An empty input returns a fresh empty list without touching the datastore.
		if (clientIds.isEmpty()) {
			return new ArrayList<UserAccount>();
		}
		// One query matching any of the given client ids; the datastore refuses an empty IN list.
		return convert(dao.findByClientIds(clientIds));
	}

	@Override
	public Iterable<UserAccount> findClientIdWithPrefix(String startWith) {
		// Returns at most 100 accounts whose clientId starts with startWith.
		return dao.findClientIdWithPrefix(startWith);
	}

	@Override
	public ResponseList<UserAccount> getPageWithFields(UserAccount domain, int limit, String cursor) {
		// Uses the same probe-to-filter rules as findByFields, but results come back one page at a
		// time by limit and cursor.
		return dao.queryPageWithFields(domain, limit, cursor);
	}

	// -------------------------
	// Private Classes
	// -------------------------

	private static class UserAccountGaeDaoBean extends GaeDaoImpl<UserAccount, Long> {

		public UserAccountGaeDaoBean() {
			super(UserAccount.class, Long.class);
		}

		@Override
		public void copyEntityToDomain(Entity core, UserAccount userAccount) {

			userAccount.setClientId((String) getCoreProperty(core, "clientId"));
			userAccount.setClientSecret((String) getCoreProperty(core, "clientSecret"));
			userAccount.setParentId((Long) getCoreProperty(core, "parentId"));
			userAccount.setPasswordResetExpiresTime((Date) getCoreProperty(core, "passwordResetExpiresTime"));
			userAccount.setPasswordResetToken((String) getCoreProperty(core, "passwordResetToken"));
			// roles is read back through an unchecked cast to List<String>; the other reads cast
			// to the same types copyDomainToEntity writes.
			userAccount.setRoles((List<String>) getCoreProperty(core, "roles"));
			userAccount.setSocialProvider((String) getCoreProperty(core, "socialProvider"));
			userAccount.setSocialProviderUserId((String) getCoreProperty(core, "socialProviderUserId"));
			userAccount.setExpirePolicy((Long) getCoreProperty(core, "expirePolicy"));
			userAccount.setExpireInSeconds((Long) getCoreProperty(core, "expireInSeconds"));
			userAccount.setState((Long) getCoreProperty(core, "state"));
			userAccount.setType((Long) getCoreProperty(core, "type"));
			userAccount.setCreatedBy((String) getCoreProperty(core, "createdBy"));
			userAccount.setCreatedDate((Date) getCoreProperty(core, "createdDate"));
			userAccount.setUpdatedBy((String) getCoreProperty(core, "updatedBy"));
			userAccount.setUpdatedDate((Date) getCoreProperty(core, "updatedDate"));
			userAccount.setVersion((Long) getCoreProperty(core, "version"));
			userAccount.setActivateAccountToken((String) getCoreProperty(core, "activateAccountToken"));
		}

		@Override
		protected void copyDomainToEntity(UserAccount userAccount, Entity core) {

			populateEntityField(core, "clientId", userAccount.getClientId());
			populateEntityField(core, "clientSecret", userAccount.getClientSecret());
			populateEntityField(core, "parentId", userAccount.getParentId());
			populateEntityField(core, "passwordResetExpiresTime", userAccount.getPasswordResetExpiresTime());
			populateEntityField(core, "passwordResetToken", userAccount.getPasswordResetToken());
			populateEntityField(core, "type", userAccount.getType());
			populateEntityField(core, "roles", userAccount.getRoles());
			populateEntityField(core, "socialProvider", userAccount.getSocialProvider());
			populateEntityField(core, "socialProviderUserId", userAccount.getSocialProviderUserId());
			populateEntityField(core, "state", userAccount.getState());
			populateEntityField(core, "createdBy", userAccount.getCreatedBy());
			populateEntityField(core, "createdDate", userAccount.getCreatedDate());
			populateEntityField(core, "updatedBy", userAccount.getUpdatedBy());
			// updatedDate is set to the current time on every write, whatever the account holds;
			// the UserAccount object itself keeps its old value until it is read back.
			populateEntityField(core, "updatedDate", new Date());
			// version is copied unchanged; nothing in this class increments it.
			populateEntityField(core, "version", userAccount.getVersion());
			populateEntityField(core, "expirePolicy", userAccount.getExpirePolicy());
			populateEntityField(core, "expireInSeconds", userAccount.getExpireInSeconds());
			populateEntityField(core, "activateAccountToken", userAccount.getActivateAccountToken());
		}

		@Override
		public String getPrimaryKeyColumnName() {
			return "id";
		}

		@Override
		public Long getSimpleKey(UserAccount domain) {
			// Null-tolerant key lookup; setSimpleKey below dereferences domain directly and needs
			// a non-null account.
			if (null == domain) {
				return null;
			}
			return domain.getId();
		}

		@Override
		public void setSimpleKey(UserAccount domain, Long id) {
			domain.setId(id);
		}

		public final UserAccount findByClientId(String clientId) {

			FilterDomain filter = createEqualsFilter("clientId", clientId);
			return findUniqueBy(filter);
		}

		public Iterable<UserAccount> findByClientIds(Collection<String> clientIds) {
			// The public findByClientIds screens out an empty collection before this runs.
			return queryIterable(false, -1, -1, null, null, null, false, null, false, createInFilter("clientId", clientIds));
		}

		public Iterable<UserAccount> findByFields(UserAccount domain) {
			return queryIterable(false, -1, -1, null, null, null, false, null, false, convert(domain));
		}
		
		public ResponseList<UserAccount> queryPageWithFields(UserAccount userAccount, int pageSize, String cursorKey) {
			// A null userAccount gives an empty filter array, since convert returns one for null.
			return queryPage(false, pageSize, null, null, null, false, null, false, cursorKey, convert(userAccount));
		}

		private FilterDomain[] convert(UserAccount userAccount) {

			List<FilterDomain> filters = new ArrayList<FilterDomain>();
			// Returns an empty array, not null, so the query methods always receive a filter
			// array.
			if (userAccount == null) {
				return filters.toArray(new FilterDomain[filters.size()]);
			}

			// Eight fields can become equality filters; a field left null is left out of the
			// query, so a probe with nothing set produces no filters at all.
			if (null != userAccount.getClientId()) {
				filters.add(createEqualsFilter("clientId", userAccount.getClientId()));
			}

			if (null != userAccount.getParentId()) {
				filters.add(createEqualsFilter("parentId", userAccount.getParentId()));
			}

			if (null != userAccount.getType()) {
				filters.add(createEqualsFilter("type", userAccount.getType()));
			}

			if (null != userAccount.getSocialProvider()) {
				filters.add(createEqualsFilter("socialProvider", userAccount.getSocialProvider()));
			}

			if (null != userAccount.getSocialProviderUserId()) {
				filters.add(createEqualsFilter("socialProviderUserId", userAccount.getSocialProviderUserId()));
			}

			if (null != userAccount.getState()) {
				filters.add(createEqualsFilter("state", userAccount.getState()));
			}

			if (null != userAccount.getActivateAccountToken()) {
				filters.add(createEqualsFilter("activateAccountToken", userAccount.getActivateAccountToken()));
			}

			if (null != userAccount.getPasswordResetToken()) {
				filters.add(createEqualsFilter("passwordResetToken", userAccount.getPasswordResetToken()));
			}

			return filters.toArray(new FilterDomain[filters.size()]);
		}

		public Iterable<UserAccount> findClientIdWithPrefix(String startWith) {

			List<FilterDomain> filters = new ArrayList<FilterDomain>();
			// Entities whose clientId sorts from startWith up to the last string that starts with it.
			filters.add(createGreaterThanOrEqualFilter("clientId", startWith));
			// For startWith "ab" the range runs from "ab" to "ab" followed by U+FFFD, so "abc"
			// falls inside it while "ac" sorts above the upper bound and does not.
			filters.add(createLessThanOrEqualFilter("clientId", startWith + "\ufffd"));

			return queryIterable(false, 0, 100, null, null, null, false, null, false, filters.toArray(new FilterDomain[filters.size()]));
		}

	}

	@Override
	public void delete(Long id) {
		// delete(Long) and remove(long) both reach the same bean delete by id.
		dao.delete(id);
	}

	public static <T> Collection<T> convert(Iterable<T> from) {

		// A null Iterable gives null back, not an empty collection.
		if (from == null) {
			return null;
		}

		// A List is returned as the same object with no copy, so changes made through the result
		// reach the source list; any other Iterable is drained into a new ArrayList, which runs a
		// lazy query to completion.
		if (from instanceof List) {
			return (List<T>) from;
		}

		Collection<T> result = new ArrayList<T>();
		for (T item : from) {
			result.add(item);
		}

		return result;
	}
}
