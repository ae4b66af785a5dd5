/*
 * Declares the persistence contract for user accounts. It covers lookups by id or client id,
 * single and bulk inserts, updates, deletion, paged and example-based queries and client id prefix
 * search. It also holds the table name and the column name constants that implementations build
 * their SQL from.
 */
package com.telnevio.security.dao;

import com.telnevio.common.ResponseList;
import com.telnevio.security.domain.UserAccount;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * To manage user entities.
 * 
 *
 */
public interface UserAccountDao {

	String TABLE_NAME = "UserAccount";

	String COLUMN_NAME_ID = "id";
	String COLUMN_NAME_CLIENTID = "clientId";
	String COLUMN_NAME_CLIENTSECRET = "clientSecret";
	String COLUMN_NAME_CREATEDBY = "createdBy";
	String COLUMN_NAME_CREATEDDATE = "createdDate";
	String COLUMN_NAME_PARENTID = "parentId";
	String COLUMN_NAME_PASSWORDRESETEXPIRESTIME = "passwordResetExpiresTime";
	String COLUMN_NAME_PASSWORDRESETTOKEN = "passwordResetToken";
	String COLUMN_NAME_ROLES = "roles";
	String COLUMN_NAME_SOCIALPROVIDER = "socialProvider";
	String COLUMN_NAME_SOCIALPROVIDERUSERID = "socialProviderUserId";
	String COLUMN_NAME_STATE = "state";
	String COLUMN_NAME_TYPE = "type";
	String COLUMN_NAME_UPDATEDBY = "updatedBy";
	String COLUMN_NAME_UPDATEDDATE = "updatedDate";
	String COLUMN_NAME_VERSION = "version";
	String COLUMN_NAME_EXPIRE_POLOCY = "expirePolicy";
	String COLUMN_NAME_EXPIREINSECONDS = "expireInSeconds";
	String COLUMN_NAME_ACTIVATEACCTOUNTTOKEN = "activateAccountToken";

	/**
	 * Holds every column constant except the id, in a fixed order. Because it comes from
	 * Arrays.asList it is fixed-size, so add or remove calls on it throw
	 * UnsupportedOperationException. A new column constant must also be added here to appear in
	 * this list.
	 */
	public static final List<String> COLUMN_NAMES = Arrays.asList(new String[] {
			COLUMN_NAME_CLIENTID, COLUMN_NAME_CLIENTSECRET,
			COLUMN_NAME_CREATEDBY, COLUMN_NAME_CREATEDDATE,
			COLUMN_NAME_PARENTID, COLUMN_NAME_PASSWORDRESETEXPIRESTIME,
			COLUMN_NAME_PASSWORDRESETTOKEN, COLUMN_NAME_ROLES,
			COLUMN_NAME_SOCIALPROVIDER, COLUMN_NAME_SOCIALPROVIDERUSERID,
			COLUMN_NAME_STATE, COLUMN_NAME_TYPE, COLUMN_NAME_EXPIRE_POLOCY,
			COLUMN_NAME_EXPIREINSECONDS, COLUMN_NAME_UPDATEDBY,
			COLUMN_NAME_UPDATEDDATE, COLUMN_NAME_VERSION,
			COLUMN_NAME_ACTIVATEACCTOUNTTOKEN });

	public UserAccount findByClientId(String clientId);

	public Collection<UserAccount> findByClientIds(Collection<String> clientIds);

	public UserAccount findById(Long id);

	/**
	 * Persist collections of the objects.
	 * 
	 * @param domains
	 */
	public void add(Collection<UserAccount> domains);

	/**
	 * Persist one object.
	 * 
	 * @param domain
	 */
	public void add(UserAccount domain);

	/**
	 * Update one object.
	 * 
	 * @param domain
	 */
	public void update(UserAccount domain);

	/**
	 * Get all instances by range.
	 * 
	 * @param offset
	 * @param orderBy
	 */
	public ResponseList<UserAccount> getPage(int offset, String orderBy);

	/**
	 * Takes a whole UserAccount as its query argument, unlike the id and client id finders above,
	 * and returns an unpaged collection.
	 */
	public Collection<UserAccount> findByFields(UserAccount domain);

	/**
	 * Get instances by examples properties.
	 * 
	 * @param domain
	 * @param offset
	 * @param orderBy
	 */
	public ResponseList<UserAccount> getPageWithFields(UserAccount domain,
			int offset, String orderBy);

	/**
	 * Returns an Iterable rather than a Collection, so callers can only iterate over the result
	 * and get no size or contains from the type.
	 */
	public Iterable<UserAccount> findClientIdWithPrefix(String clientIdPrefix);

	public void delete(Long id);

}
