/*
 * Stores and reads UserAccount rows in a single relational table through Spring JDBC. A data
 * source injected once builds a JdbcTemplate and a SimpleJdbcInsert that the data-access methods
 * share. Inserts go through the insert helper, while reads, updates, counts and deletes build
 * their SQL as strings. Every read turns rows into UserAccount objects with the nested row mapper,
 * and roles are stored as a JSON array string through the two static converters. Filtered lookups,
 * counts and pages share one WHERE builder that matches only non-null fields, and paging uses a
 * numeric string cursor that holds the row offset.
 */
package com.telnevio.security.dao.database;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telnevio.common.InvalidArgumentsException;
import com.telnevio.common.ResponseList;
import com.telnevio.security.dao.UserAccountDao;
import com.telnevio.security.domain.UserAccount;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.stereotype.Repository;

@Repository("userAccountDaoImpl")
public class UserAccountDaoImpl implements UserAccountDao {

    /**
     * Static so the static role converters can log their parse and write failures too.
     */
    protected static final Logger LOG = LoggerFactory.getLogger(UserAccountDaoImpl.class);

    /**
     * Set only in setDataSource, so the injection must happen before any query, update, count or
     * delete runs.
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * Set up with the table name and "id" as the generated key column, which lets add(UserAccount)
     * read back the new id.
     */
    private SimpleJdbcInsert insert;

    /**
     * Spring calls this setter on injection, and both JDBC helpers are built here from the same
     * data source.
     */
    @Autowired
    public void setDataSource(DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
        this.insert = new SimpleJdbcInsert(jdbcTemplate).withTableName("UserAccount").usingGeneratedKeyColumns("id");
    }

    /**
     * Maps one result row to a UserAccount; the queries below pass a fresh instance each time.
     */
    private final static class UserAccountMapper implements RowMapper<UserAccount> {
        @Override
        public UserAccount mapRow(ResultSet rs, int rowNum) throws SQLException {
            if (rs == null)
                return null;

            UserAccount domain = new UserAccount();
            domain.setId(rs.getLong("id"));
            domain.setClientId(rs.getString("clientId"));
            domain.setClientSecret(rs.getString("clientSecret"));
            domain.setType(rs.getLong("type"));
            // getLong yields 0 for SQL NULL, so wasNull right after the read is what tells a real
            // 0 from a missing value; type has no such check, so a NULL type reads as 0.
            domain.setParentId(rs.getLong("parentId"));
            if (rs.wasNull()) {
                domain.setParentId(null);
            }
            domain.setCreatedBy(rs.getString("createdBy"));
            domain.setCreatedDate(rs.getTimestamp("createdDate"));
            domain.setPasswordResetExpiresTime(rs.getTimestamp("passwordResetExpiresTime"));
            domain.setPasswordResetToken(rs.getString("passwordResetToken"));
            // The roles column holds JSON; a NULL column gives null roles rather than an empty
            // collection.
            domain.setRoles(stringToCollection(rs.getString("roles")));
            domain.setSocialProvider(rs.getString("socialProvider"));
            domain.setSocialProviderUserId(rs.getString("socialProviderUserId"));
            domain.setActivateAccountToken(rs.getString("activateAccountToken"));
            domain.setState(rs.getLong("state"));
            if (rs.wasNull()) {
                domain.setState(null);
            }
            domain.setExpirePolicy(rs.getLong("expirePolicy"));
            if (rs.wasNull()) {
                domain.setExpirePolicy(null);
            }
            domain.setExpireInSeconds(rs.getLong("expireInSeconds"));
            if (rs.wasNull()) {
                domain.setExpireInSeconds(null);
            }
            domain.setUpdatedBy(rs.getString("updatedBy"));
            domain.setUpdatedDate(rs.getTimestamp("updatedDate"));
            domain.setVersion(rs.getLong("version"));
            if (rs.wasNull()) {
                domain.setVersion(null);
            }
            return domain;
        }
    }

    /**
     * Parses a JSON array into a collection, e.g. ["ADMIN","USER"] gives two elements. Null input,
     * or text that fails to parse, gives null; a failure is only logged, not rethrown.
     */
    public static Collection<String> stringToCollection(String s) {
        Collection<String> results = null;
        if (s != null) {
            ObjectMapper mapper = new ObjectMapper();
            try {
                // Read with the raw Collection type, so elements keep whatever JSON types they had
                // and are not checked to be strings.
                results = mapper.readValue(s, Collection.class);
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }
        }
        return results;
    }

    /**
     * Writes roles as a JSON array string. Both null and empty collections give null, so an
     * account saved with no roles reads back with null roles.
     */
    public static String collectionToString(Collection<String> list) {
        String result = null;
        if (list != null && !list.isEmpty()) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                result = mapper.writeValueAsString(list);
            } catch (IOException e) {
                LOG.error(e.getMessage(), e);
            }
        }
        return result;
    }


    @Override
    public UserAccount findByClientId(String clientId) {
        UserAccount domain = new UserAccount();
        domain.setClientId(clientId);
        Collection<UserAccount> list = findByFields(domain);
        return null != list && !list.isEmpty() ? list.iterator().next() : null;
    }

    @Override
    public Collection<UserAccount> findByClientIds(Collection<String> clientIds) {
        // A null collection is not accepted here and fails on this call.
        if (clientIds.isEmpty()) {
            return new ArrayList<>();
        }
        StringBuilder sql = new StringBuilder("select * from ").append("UserAccount");
        // The named template expands the collection into one placeholder per element, e.g. three
        // ids give "IN (?, ?, ?)". No ids give an empty list without a query, since "IN ()" is not
        // valid SQL.
        sql.append(" WHERE ").append("clientId").append(" IN (:clientIds)");
        Map<String, Object> params = new HashMap<>();
        params.put("clientIds", clientIds);

        // A named template is built on each call over the same data source, because only it can
        // expand a collection parameter.
        NamedParameterJdbcTemplate namedParamjdbcTemplate = new NamedParameterJdbcTemplate(jdbcTemplate.getDataSource());
        return namedParamjdbcTemplate.query(sql.toString(), params, new UserAccountMapper());
    }

    @Override
    public void add(Collection<UserAccount> userAccounts) {
        if (null != userAccounts && !userAccounts.isEmpty()) {
            ArrayList<Map<String, Object>> propsList = new ArrayList<>();
            for (UserAccount userAccount : userAccounts) {
                propsList.add(convertParams(userAccount));
            }
            if (!propsList.isEmpty()) {
                Map<String, Object>[] batch = propsList.toArray(new Map[propsList.size()]);
                insert.executeBatch(batch);
            }
        }
    }

    /**
     * Builds the insert parameters keyed by column name. It also stamps createdDate and
     * updatedDate on the passed account with the same current time, replacing any values it had.
     * id is left out because the database generates it.
     */
    private Map<String, Object> convertParams(UserAccount from) {
        final Map<String, Object> to = new HashMap<>(COLUMN_NAMES.size());
        Date currentDate = new Date();
        from.setCreatedDate(currentDate);
        from.setUpdatedDate(currentDate);
        to.put("clientId", from.getClientId());
        to.put("clientSecret", from.getClientSecret());
        to.put("createdBy", from.getCreatedBy());
        to.put("createdDate", from.getCreatedDate());
        to.put("parentId", from.getParentId());
        to.put("passwordResetExpiresTime", from.getPasswordResetExpiresTime());
        to.put("passwordResetToken", from.getPasswordResetToken());
        to.put("roles", collectionToString(from.getRoles()));
        to.put("socialProvider", from.getSocialProvider());
        to.put("socialProviderUserId", from.getSocialProviderUserId());
        to.put("state", from.getState());
        to.put("type", from.getType());
        to.put("updatedBy", from.getUpdatedBy());
        to.put("updatedDate", from.getUpdatedDate());
        to.put("version", from.getVersion());
        to.put("expirePolicy", from.getExpirePolicy());
        to.put("expireInSeconds", from.getExpireInSeconds());
        to.put("activateAccountToken", from.getActivateAccountToken());
        return to;
    }

    @Override
    public void add(UserAccount userAccount) {
        Number value = insert.executeAndReturnKey(convertParams(userAccount));
        LOG.debug("insert userAccount : {}", value.longValue());
        userAccount.setId(value.longValue());
    }

    @Override
    public void update(UserAccount userAccount) {
        userAccount.setUpdatedDate(new java.util.Date());
        final StringBuilder sql = new StringBuilder("UPDATE ").append("UserAccount").append(" SET ");
        List<Object> values = new ArrayList<>();
        boolean isFirst = true;
        for (String columnName : COLUMN_NAMES) {
            if (!isFirst) {
                sql.append(", ");
            } else {
                isFirst = false;
            }
            sql.append(columnName).append(" = ?");
            values.add(getDomainProperty(userAccount, columnName));
        }
        // The row is chosen by the account's id.
        sql.append(" WHERE ").append("id").append(" = ").append(userAccount.getId());
        jdbcTemplate.update(sql.toString(), values.toArray());
    }

    /**
     * Adds paging clauses. OFFSET is added only with a limit and a positive offset, e.g. limit 10,
     * offset 0 gives " LIMIT 10" alone.
     */
    protected StringBuilder appendLimitOffset(StringBuilder sql, Integer limit, Integer offset) {
        if (null != limit) {
            sql.append(" LIMIT ").append(limit);
            if (null != offset && offset > 0) {
                sql.append(" OFFSET ").append(offset);
            }
        }
        return sql;
    }

    @Override
    public ResponseList<UserAccount> getPage(int limit, String cursor) {
        LOG.debug("getPage with limit {} , cursor {}", limit, cursor);
        Integer offset = toOffset(cursor);
        StringBuilder sql = new StringBuilder("select * from ").append("UserAccount");
        appendLimitOffset(sql, limit, offset);
        List<UserAccount> data = jdbcTemplate.query(sql.toString(), new UserAccountMapper());
        return prepareResponseList(data, limit, cursor, null);
    }

    public Integer count() {
        return jdbcTemplate.queryForObject(String.format("select count(*) from %s", "UserAccount"), Integer.class);
    }

    /**
     * Counts rows that match the account's non-null filter fields, using the same WHERE builder as
     * findByFields.
     */
    public Integer countWithFilters(UserAccount domain) {
        StringBuilder sql = new StringBuilder("select count(*) from ").append("UserAccount").append(" ");
        List<Object> list = convert(sql, domain);
        return jdbcTemplate.queryForObject(sql.toString(), Integer.class, list.toArray());
    }

    @Override
    public Collection<UserAccount> findByFields(UserAccount domain) {
        StringBuilder sql = new StringBuilder("select * from ").append("UserAccount");
        List<Object> list = convert(sql, domain);
        return jdbcTemplate.query(sql.toString(), list.toArray(), new UserAccountMapper());
    }

    @Override
    public ResponseList<UserAccount> getPageWithFields(UserAccount domain, int limit, String cursor) {
        LOG.debug(" getPage with limit {} , cursor {}", limit, cursor);
        int offset = toOffset(cursor);
        StringBuilder sql = new StringBuilder("select * from ").append("UserAccount");
        List<Object> list = convert(sql, domain);
        appendLimitOffset(sql, limit, offset);
        List<UserAccount> data = jdbcTemplate.query(sql.toString(), list.toArray(), new UserAccountMapper());
        return prepareResponseList(data, limit, cursor, countWithFilters(domain));
    }

    @Override
    public UserAccount findById(Long id) {
        String sql = String.format("select * from  %s where id = ?", "UserAccount");
        return jdbcTemplate.queryForObject(sql, new UserAccountMapper(), new Object[]{id});
    }

    /**
     * Appends a WHERE clause built from the non-null filter fields and returns the bound values in
     * placeholder order. E.g. clientId "a" and state 1 give " WHERE clientId = ? AND state = ?"
     * with values ["a", 1].
     */
    private List<Object> convert(StringBuilder sql, UserAccount domain) {
        List<Object> values = new LinkedList<>();
        StringBuilder whereClause = new StringBuilder();
        addParamInWhereClause(domain.getClientId(), "clientId", whereClause, values);
        addParamInWhereClause(domain.getSocialProviderUserId(), "socialProviderUserId", whereClause, values);
        addParamInWhereClause(domain.getState(), "state", whereClause, values);
        addParamInWhereClause(domain.getPasswordResetToken(), "passwordResetToken", whereClause, values);
        addParamInWhereClause(domain.getParentId(), "parentId", whereClause, values);
        addParamInWhereClause(domain.getType(), "type", whereClause, values);
        addParamInWhereClause(domain.getSocialProvider(), "socialProvider", whereClause, values);
        addParamInWhereClause(domain.getActivateAccountToken(), "activateAccountToken", whereClause, values);
        if (whereClause.length() > 0) {
            sql.append(" WHERE ").append(whereClause.toString());
        }
        return values;
    }

    /**
     * Skips null values, so a field can only be matched by equality to a value, never to NULL.
     */
    private StringBuilder addParamInWhereClause(Object value, String columnName, StringBuilder whereClause, List<Object> values) {
        if (null != value) {
            values.add(value);
            if (whereClause.length() > 0) {
                whereClause.append(" AND ");
            }
            whereClause.append(String.format("%s = ?", columnName));
        }
        return whereClause;
    }

    /**
     * Maps a column name to the matching getter for update; a name not listed here is bound as
     * null.
     */
    private Object getDomainProperty(UserAccount domain, String name) {
        Object value = null;
        if ("id".equals(name)) {
            value = domain.getId();
        } else if ("clientId".equals(name)) {
            value = domain.getClientId();
        } else if ("clientSecret".equals(name)) {
            value = domain.getClientSecret();
        } else if ("createdBy".equals(name)) {
            value = domain.getCreatedBy();
        } else if ("createdDate".equals(name)) {
            value = domain.getCreatedDate();
        } else if ("parentId".equals(name)) {
            value = domain.getParentId();
        } else if ("passwordResetExpiresTime".equals(name)) {
            value = domain.getPasswordResetExpiresTime();
        } else if ("passwordResetToken".equals(name)) {
            value = domain.getPasswordResetToken();
        } else if ("roles".equals(name)) {
            value = collectionToString(domain.getRoles());
        } else if ("socialProvider".equals(name)) {
            value = domain.getSocialProvider();
        } else if ("socialProviderUserId".equals(name)) {
            value = domain.getSocialProviderUserId();
        } else if ("state".equals(name)) {
            value = domain.getState();
        } else if ("type".equals(name)) {
            value = domain.getType();
        } else if ("updatedBy".equals(name)) {
            value = domain.getUpdatedBy();
        } else if ("updatedDate".equals(name)) {
            value = domain.getUpdatedDate();
        } else if ("version".equals(name)) {
            value = domain.getVersion();
        } else if ("activateAccountToken".equals(name)) {
            value = domain.getActivateAccountToken();
        } else if ("expireInSeconds".equals(name)) {
            value = domain.getExpireInSeconds();
        } else if ("expirePolicy".equals(name)) {
            value = domain.getExpirePolicy();
        }
        return value;
    }

    /**
     * Works out the next cursor from the offset, the limit and the total row count. E.g. offset
     * 20, limit 10: total 45 gives next cursor "30", while total 25 gives 30 >= 25 and so null,
     * which marks the last page.
     */
    protected ResponseList<UserAccount> prepareResponseList(Collection<UserAccount> items, int limit, String cursor, Integer totalCount) {

        Integer offset = toOffset(cursor);
        int total = (totalCount != null) ? totalCount : count();
        LOG.debug(String.format("records total=%d, offset=%d, limit=%d, items.size=%d", total, offset, limit, items.size()));
        String nextCursor = ((offset + limit) >= total) ? null : toCursor(offset + limit);
        String reverseCursor = ((offset - limit) > 0) ? toCursor(offset - limit) : null;
        LOG.debug("nextCursor={}, reverseCursor={}", nextCursor, reverseCursor);
        return new ResponseList<>(items, nextCursor).withTotal(total).withLimit(limit);
    }

    /**
     * Null or empty cursors mean the first page (offset 0); non-numeric text becomes
     * InvalidArgumentsException. A negative number parses, but appendLimitOffset then adds no
     * OFFSET.
     */
    private int toOffset(String cursor) {
        try {
            return (cursor != null && !cursor.isEmpty()) ? Integer.valueOf(cursor) : 0;
        } catch (NumberFormatException e) {
            throw new InvalidArgumentsException("cursor string is invalid. cursor = " + cursor);
        }
    }

    private String toCursor(Integer offset) {
        return (null != offset) ? String.valueOf(offset) : null;
    }

    @Override
    public Iterable<UserAccount> findClientIdWithPrefix(String prefix) {
        String sql = String.format("select * from %s where clientId like ? order by clientId LIMIT 100", "UserAccount");
        return jdbcTemplate.query(sql, new UserAccountMapper(), prefix + "%");
    }

    @Override
    public void delete(Long id) {
        jdbcTemplate.update(String.format("delete from %s where id = ?", "UserAccount"), id);
    }

}
