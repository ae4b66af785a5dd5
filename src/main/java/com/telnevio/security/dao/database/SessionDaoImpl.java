/*
 * Stores user sessions in the Session table over JDBC. The injected data source setter must run
 * before any other method, because it builds the JdbcTemplate and insert helper that all queries
 * share. Every read goes through SessionMapper, and roles are written and read as a single string
 * using UserAccountDaoImpl's helpers. The lookups by token or user catch any database exception,
 * log it and return null; the other methods let exceptions propagate.
 */
package com.telnevio.security.dao.database;

import com.telnevio.security.dao.SessionDao;
import com.telnevio.security.domain.Session;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.stereotype.Repository;

/**
 * user session dao
 * 
 *
 */
@Repository("sessionDaoImpl")
public class SessionDaoImpl implements SessionDao {

	protected static final Logger LOG = LoggerFactory.getLogger(SessionDaoImpl.class);
	
	private JdbcTemplate jdbcTemplate;
	private SimpleJdbcInsert insert;

	@Autowired
	public void setDataSource(DataSource dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
		// The id column is declared as generated, so add leaves it out of the parameters and reads
		// the new key back from the insert.
		this.insert = new SimpleJdbcInsert(jdbcTemplate)
		.withTableName(SessionDao.TABLE_NAME)
		.usingGeneratedKeyColumns(SessionDao.COLUMN_NAME_ID);
	}

	/**
	 * To convert sql result set into session object
	 * 
	 */
	private static final class SessionMapper implements RowMapper<Session> {

		public Session mapRow(ResultSet rs, int rowNum) throws SQLException {

			if (rs == null) {
				return null;
			}
			Session domain = new Session();
			domain.setId(rs.getLong(SessionDao.COLUMN_NAME_ID));
			domain.setAccessToken(rs
					.getString(SessionDao.COLUMN_NAME_ACCESSTOKEN));
			domain.setApiInvocationCount(rs
					.getLong(SessionDao.COLUMN_NAME_APIINVOCATIONCOUNT));
			domain.setCreatedDate(rs
					.getTimestamp(SessionDao.COLUMN_NAME_CREATEDDATE));
			domain.setExpiresTime(rs
					.getTimestamp(SessionDao.COLUMN_NAME_EXPIRESTIME));
			domain.setLastAccessTime(rs
					.getTimestamp(SessionDao.COLUMN_NAME_LASTACCESSTIME));
			domain.setRoles(UserAccountDaoImpl.stringToCollection(rs
					.getString(SessionDao.COLUMN_NAME_ROLES)));
			domain.setUserAccountId(rs
					.getLong(SessionDao.COLUMN_NAME_USERACCOUNTID));
			
			// getLong returns 0 for SQL NULL, so wasNull is checked to keep a missing policy as
			// null rather than 0. apiInvocationCount and userAccountId get no such check and read
			// NULL as 0.
			domain.setExpirePolicy(rs.getLong(SessionDao.COLUMN_NAME_EXPIRE_POLICY)); 
			if( rs.wasNull() ){
				domain.setExpirePolicy(null);
			}
			
			return domain;
		}
	}

	@Override
	public Session findByAccessToken(String accessToken) {

		StringBuilder sql = new StringBuilder(" select * from ")
		.append(SessionDao.TABLE_NAME).append(" where ")
		.append(SessionDao.COLUMN_NAME_ACCESSTOKEN).append(" = ? ");

		try {
			// queryForObject throws when no row or more than one row matches, so both cases end in
			// the catch and come back as null, the same as a database failure.
			return jdbcTemplate.queryForObject(sql.toString(),
					new Object[] { accessToken }, new SessionMapper());
		} catch (Exception e) {
			
			LOG.warn(String.format("access token not found : %s ",
					e.getMessage()));
			
			return null;
		}
	}

	@Override
	public Collection<Session> findByUserId(Long userId){
		
		StringBuilder sql = new StringBuilder(" select * from ")
		.append(SessionDao.TABLE_NAME)
		.append(" where ")
		.append(SessionDao.COLUMN_NAME_USERACCOUNTID)
		.append(" = ? ");
		
		try {
			// No matching rows give an empty collection, not null; null comes back only when the
			// query throws.
			return jdbcTemplate.query(sql.toString(), new Object[] { userId }, new SessionMapper());
		} catch (Exception e) {
			
			LOG.warn(String.format("userId %s not found : %s ", userId, e.getMessage()));
			return null;
		}
	}

	@Override
	public void add(Session domain) {
		Map<String, Object> parameters = new HashMap<String, Object>();

		parameters.put(SessionDao.COLUMN_NAME_ACCESSTOKEN,
				domain.getAccessToken());
		parameters.put(SessionDao.COLUMN_NAME_APIINVOCATIONCOUNT,
				domain.getApiInvocationCount());
		parameters.put(SessionDao.COLUMN_NAME_CREATEDDATE,
				domain.getCreatedDate());
		parameters.put(SessionDao.COLUMN_NAME_EXPIRESTIME,
				domain.getExpiresTime());
		parameters.put(SessionDao.COLUMN_NAME_LASTACCESSTIME,
				domain.getLastAccessTime());
		parameters.put(SessionDao.COLUMN_NAME_ROLES,
				UserAccountDaoImpl.collectionToString(domain.getRoles()));
		parameters.put(SessionDao.COLUMN_NAME_USERACCOUNTID,
				domain.getUserAccountId());
		parameters.put(SessionDao.COLUMN_NAME_EXPIRE_POLICY,
				domain.getExpirePolicy());

		Number value = insert.executeAndReturnKey(parameters);
		// Writes the generated key back so the caller's object carries its new id.
		domain.setId(value.longValue());
		
		LOG.debug(" insert session : {}", value.longValue()); 
	}

	/**
	 * update by primary key
	 */
	@Override
	public void update(Session domain) {
		StringBuilder sql = new StringBuilder("UPDATE ")
		.append(SessionDao.TABLE_NAME).append(" SET ");

		// Only the last access time and invocation count are changed; the other columns keep their
		// stored values. The row is chosen by the id appended to the statement.
		sql.append(SessionDao.COLUMN_NAME_LASTACCESSTIME).append(" = ? ,");
		sql.append(SessionDao.COLUMN_NAME_APIINVOCATIONCOUNT).append(
		" = ? ");

		sql.append(" WHERE ")
		.append(SessionDao.COLUMN_NAME_ID)
		.append(" = ")
		.append(domain.getId());

		jdbcTemplate.update(sql.toString(), new Object[] {
				domain.getLastAccessTime(), domain.getApiInvocationCount() });
	}

	/**
	 * remove list of sessions by id
	 */
	@Override
	public void remove(Collection<Session> domains) {

		if (null == domains || domains.isEmpty()) {
			return;
		}

		// Ids are sent in groups of at most 100 per delete. For example, 250 sessions give deletes
		// of 100 and 100 inside the loop and 50 from the final call, while exactly 200 sessions
		// leave an empty string that removeIdsInOperation ignores.
		final int BATCH_SIZE = 100;

		StringBuilder ids = new StringBuilder();
		boolean isFirst = true;
		int i = 0;
		for (Session session : domains) {
			if (!isFirst) {
				ids.append(",");
			} else {
				isFirst = false;
			}
			ids.append(session.getId());
			++i;
			
			// delete in batches of BATCH_SIZE ids per statement
			if( i >= BATCH_SIZE ) {
				
				LOG.debug("delete every {} records of ids {} ", BATCH_SIZE, ids.toString());
				
				removeIdsInOperation(ids.toString()) ;
				
				// Resets the counter, separator flag and buffer so the next group starts without a
				// leading comma.
				i = 0;
				isFirst = true;
				ids = new StringBuilder();
			}
		}
		removeIdsInOperation(ids.toString()) ;
	}

	@Override
	public Collection<Session> findExpiredItems(int limit) {
		StringBuilder sql = new StringBuilder("select * from ")
		.append(SessionDao.TABLE_NAME).append(" where ")
		.append(SessionDao.COLUMN_NAME_EXPIRESTIME)
		.append(" < ? ").append( " LIMIT " )
		.append(limit);

		return jdbcTemplate.query(sql.toString(), new Object[] { new Date()}, new SessionMapper());
	}

	private void removeIdsInOperation(String ids) {
		
		// Returns without running a statement on an empty list, which happens when the session
		// count passed to remove is an exact multiple of 100.
		if( null == ids || ids.isEmpty() ){
			return ;
		}
		LOG.debug(" ids {} ", ids);
		
		jdbcTemplate.update(String.format("delete from %s where id IN (%s)",
				SessionDao.TABLE_NAME, ids));
	}

	@Override
	public int deleteExpiredItems(){
		
		// Compares expiry with the database's now() rather than the JVM clock used by
		// findExpiredItems, so the two can disagree if the clocks differ. Returns the number of
		// rows deleted.
		return jdbcTemplate.update(String.format("delete from %s where %s < now()",
				SessionDao.TABLE_NAME,
				SessionDao.COLUMN_NAME_EXPIRESTIME) );
	}
}
