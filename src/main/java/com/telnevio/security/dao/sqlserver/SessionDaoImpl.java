/*
 * Maps rows of the Session table to Session objects and back through Spring JDBC against SQL
 * Server, covering lookup by access token or user account, insert with a generated id, a
 * two-column update, batched deletes and expiry queries. setDataSource has to run before any other
 * method, because it builds the JdbcTemplate and SimpleJdbcInsert that all of them use. Every read
 * goes through SessionMapper. Roles are stored as JSON text and converted in both directions by
 * the static helpers of UserAccountDaoImpl.
 */
package com.telnevio.security.dao.sqlserver;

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

@Repository("sessionDaoImpl")
public class SessionDaoImpl implements SessionDao  {

    protected static final Logger LOG = LoggerFactory.getLogger(SessionDaoImpl.class);

    private JdbcTemplate jdbcTemplate;

    private SimpleJdbcInsert insert;

    /**
     * Spring injects the DataSource here. The insert targets table Session and reads back the
     * database-generated id column, so add never supplies an id itself.
     */
    @Autowired
    public void setDataSource(DataSource dataSource) {
        jdbcTemplate = new JdbcTemplate(dataSource);

        insert = new SimpleJdbcInsert(jdbcTemplate).withTableName("Session").usingGeneratedKeyColumns("id");
    }

    /**
     * Copies one result row into a new Session, reading each column by name, so the query must
     * select all of these columns.
     */
    private static final class SessionMapper implements RowMapper<Session> {
        @Override
        public Session mapRow(ResultSet rs, int rowNum) throws SQLException {
            if (rs == null) {
                return null;
            }
            Session domain = new Session();
            domain.setId(rs.getLong("id"));
            domain.setAccessToken(rs.getString("accessToken"));
            domain.setApiInvocationCount(rs.getLong("apiInvocationCount"));
            domain.setCreatedDate(rs.getTimestamp("createdDate"));
            domain.setExpiresTime(rs.getTimestamp("expiresTime"));
            domain.setLastAccessTime(rs.getTimestamp("lastAccessTime"));
            // The roles column holds JSON text. A NULL column gives a null collection, and text
            // that fails to parse is logged and also gives null.
            domain.setRoles(UserAccountDaoImpl.stringToCollection(rs.getString("roles")));
            domain.setUserAccountId(rs.getLong("userAccountId"));
            // getLong returns 0 for SQL NULL, and wasNull reports on the column read last, so this
            // turns a NULL expirePolicy into null. The other Long columns get no such check and
            // read NULL as 0.
            domain.setExpirePolicy(rs.getLong("expirePolicy"));
            if(rs.wasNull()) {
                domain.setExpirePolicy(null);
            }
            return domain;
        }
    }

    @Override
    public Session findByAccessToken(String accessToken) {
        StringBuilder sql = new StringBuilder(" select * from ").append("Session")
                .append(" where ").append("accessToken")
                .append(" = ? ");
        // queryForObject throws when zero or several rows match. Every exception is logged as a
        // warning and returned as null, so null covers both "no such token" and any other failure.
        try{
            return this.jdbcTemplate.queryForObject(sql.toString(), new Object[]{accessToken}, new SessionMapper());
        }catch (Exception e){
            LOG.warn(String.format("access token not found : %s ", e.getMessage()));
            return null;
        }
    }

    @Override
    public Collection<Session> findByUserId(Long userId) {
        StringBuilder sql = new StringBuilder(" select * from ").append("Session")
                .append(" where ").append("userAccountId")
                .append(" = ? ");
        // A query with no matching rows returns an empty collection. Null is returned only when
        // the query throws.
        try{
            return this.jdbcTemplate.query(sql.toString(), new Object[]{userId}, new SessionMapper());
        }catch (Exception e){
            LOG.error(e.getMessage(), e);
            return null;
        }
    }

    @Override
    public void add(Session domain) {
        // The id is left out because the database generates it. Keys must match the Session column
        // names that SimpleJdbcInsert writes.
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("accessToken", domain.getAccessToken());
        parameters.put("apiInvocationCount", domain.getApiInvocationCount());
        parameters.put("createdDate", domain.getCreatedDate());
        parameters.put("expiresTime", domain.getExpiresTime());
        parameters.put("lastAccessTime", domain.getLastAccessTime());
        parameters.put("roles", UserAccountDaoImpl.collectionToString(domain.getRoles()));
        parameters.put("userAccountId", domain.getUserAccountId());
        parameters.put("expirePolicy", domain.getExpirePolicy());

        // executeAndReturnKey returns the generated id, which is written back into the caller's
        // object.
        Number value = this.insert.executeAndReturnKey(parameters);
        domain.setId(value.longValue());
        LOG.debug(" insert session : {}", value.longValue());

    }

    @Override
    public void update(Session domain) {
        // Only lastAccessTime and apiInvocationCount are written, and every other column keeps its
        // stored value. The id is appended as literal text rather than bound as a parameter.
        StringBuilder sql = new StringBuilder("UPDATE ").append("Session").append(" SET ");
        sql.append("lastAccessTime").append(" = ? ,");
        sql.append("apiInvocationCount").append(" = ? ");
        sql.append(" WHERE ").append("id").append(" = ").append(domain.getId());

        this.jdbcTemplate.update(sql.toString(),
                new Object[]{ domain.getLastAccessTime(),
                        domain.getApiInvocationCount()});
    }

    @Override
    public void remove(Collection<Session> domains) {

        // A null or empty collection issues no statement.
        if(null != domains && !domains.isEmpty()){

            StringBuilder ids = new StringBuilder();
            boolean isFirst = true;
            // Ids are joined into comma-separated lists of at most 100, and each list is sent as
            // its own DELETE. For example, 250 sessions give deletes of 100, 100 and then 50 ids.
            final int limit = 100;
            int i = 0;

            for(Session session : domains){
                if(! isFirst){
                    ids.append(",");
                }else{
                    isFirst = false;
                }

                ids.append(session.getId());

                // The pre-increment counts the id just appended. When the count reaches the limit,
                // the list is flushed and the builder, counter and separator flag start over.
                if(++ i >= limit){
                    LOG.debug("delete every {} records of ids {} ", limit, ids.toString());
                    removeIdsInOperation(ids.toString());

                    // reset
                    i = 0;
                    isFirst = true;
                    ids = new StringBuilder();
                }
            }

            // Sends the ids left over after the last full group. When the count was an exact
            // multiple of 100, the string is empty and no statement runs.
            removeIdsInOperation(ids.toString());

        }
    }

    @Override
    public Collection<Session> findExpiredItems(int limit) {
        // top(n) caps the number of rows returned. Expiry is judged against the application's
        // current time, passed in as a parameter.
        StringBuilder sql = new StringBuilder(String.format("select top(%s) * from ", limit))
                .append("Session")
                .append(" where ").append("expiresTime").append(" < ?");

        return this.jdbcTemplate.query(sql.toString(), new Object[]{new Date()}, new SessionMapper());
    }

    private void removeIdsInOperation(String ids) {
        // An empty list is skipped because "IN ()" is not valid SQL.
        if(null != ids && ! ids.isEmpty()){
            LOG.debug(" ids {} ", ids);
            this.jdbcTemplate.update(String.format("delete from %s where id IN (%s)", "Session", ids));
        }
    }

    @Override
    public int deleteExpiredItems(){
        // Unlike findExpiredItems, this compares against the database clock through GETDATE(). It
        // returns the number of rows deleted.
        return this.jdbcTemplate.update(String.format("delete from %s where %s < GETDATE()", "Session", "expiresTime"));
    }
}
