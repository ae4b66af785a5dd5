/*
 * Keeps UserAccount rows in SQL Server through Spring JDBC: single and batch inserts, a full-row
 * update, query-by-example lookups, offset paging with string cursors, prefix search and delete.
 * setDataSource has to run first, because it creates the JdbcTemplate and SimpleJdbcInsert shared
 * by every method. convert builds a WHERE clause from the non-null filter fields of a probe
 * UserAccount, and findByFields, countWithFilters and getPageWithFields all use it. For paging, a
 * cursor string is turned into a numeric offset, OFFSET/FETCH is appended, and prepareResponseList
 * derives the next and previous cursors from the total row count. Roles live in one column as JSON
 * text, through static helpers that SessionDaoImpl also calls.
 */
package com.telnevio.security.dao.sqlserver;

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
    protected static final Logger LOG = LoggerFactory.getLogger(UserAccountDaoImpl.class);

    private JdbcTemplate jdbcTemplate;

    private SimpleJdbcInsert insert;

    /**
     * Spring injects the DataSource. The insert writes to UserAccount and reads back the generated
     * id column.
     */
    @Autowired
    public void setDataSource(DataSource dataSource) {
        jdbcTemplate = new JdbcTemplate(dataSource);

        insert = new SimpleJdbcInsert(jdbcTemplate).withTableName("UserAccount").usingGeneratedKeyColumns("id");
    }

    /**
     * Turns one row into a UserAccount. After each nullable Long column, wasNull is checked right
     * away, because getLong gives 0 for SQL NULL and wasNull only reports on the column read last.
     */
    private static final class UserAccountMapper implements RowMapper<UserAccount> {
        @Override
        public UserAccount mapRow(ResultSet rs, int rowNum) throws SQLException {
            if (rs == null) {
                return null;
            }
            UserAccount domain = new UserAccount();
            domain.setId(rs.getLong("id"));
            domain.setClientId(rs.getString("clientId"));
            domain.setClientSecret(rs.getString("clientSecret"));
            // type has no wasNull check, so a NULL type reads as 0.
            domain.setType(rs.getLong("type"));
            domain.setParentId(rs.getLong("parentId"));
            if(rs.wasNull()){
                domain.setParentId(null);
            }
            domain.setCreatedBy(rs.getString("createdBy"));
            domain.setCreatedDate(rs.getTimestamp("createdDate"));
            domain.setPasswordResetExpiresTime(rs.getTimestamp("passwordResetExpiresTime"));
            domain.setPasswordResetToken(rs.getString("passwordResetToken"));
            domain.setRoles(stringToCollection(rs.getString("roles")));
            domain.setSocialProvider(rs.getString("socialProvider"));
            domain.setSocialProviderUserId(rs.getString("socialProviderUserId"));
            domain.setActivateAccountToken(rs.getString("activateAccountToken"));
            domain.setState(rs.getLong("state"));
            if(rs.wasNull()) {
                domain.setState(null);
            }
            domain.setExpirePolicy(rs.getLong("expirePolicy"));
            if(rs.wasNull()) {
                domain.setExpirePolicy(null);
            }
            domain.setExpireInSeconds(rs.getLong("expireInSeconds"));
            if(rs.wasNull()) {
                domain.setExpireInSeconds(null);
            }

            domain.setUpdatedBy(rs.getString("updatedBy"));
            domain.setUpdatedDate(rs.getTimestamp("updatedDate"));

            domain.setVersion(rs.getLong("version"));
            if(rs.wasNull()){
                domain.setVersion(null);
            }
            return domain;
        }
    }

    /**
     * Jackson parses JSON array text into a raw Collection. For example, ["ADMIN","USER"] becomes
     * a two-element collection. Null input, or text that fails to parse (the error is logged),
     * gives null rather than an empty collection.
     */
    public static Collection<String> stringToCollection(String s) {
        Collection<String> results = null;

        if(s != null) {
            ObjectMapper mapper = new ObjectMapper();
            try {
                results = mapper.readValue(s, Collection.class);
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }
        }
        return results;
    }

    public static String collectionToString(Collection<String> list) {
        String result = null;

        // Null and empty collections both give null, so empty roles are stored as SQL NULL and
        // read back as null.
        if (list != null && ! list.isEmpty()){

            try {
                // convert roles list to json string
                ObjectMapper mapper = new ObjectMapper();
                result = mapper.writeValueAsString(list);

            } catch (IOException e) {
                LOG.error(e.getMessage(),e);
            }
        }

        return result;
    }

    @Override
    public UserAccount findByClientId(String clientId) {
        // The probe carries only clientId, but any filter field that a new UserAccount leaves
        // non-null would also be matched. Only the first result is returned, in whatever order the
        // database yields.
        UserAccount domain = new UserAccount();
        domain.setClientId(clientId);
        Collection<UserAccount> list = this.findByFields(domain);
        return (null != list && ! list.isEmpty()) ? list.iterator().next() : null;
    }

    /**
     * The named parameter expands the collection into one placeholder per element in the IN list.
     * An empty collection gives an empty list without a query, since "IN ()" is not valid SQL.
     */
    @Override
    public Collection<UserAccount> findByClientIds(Collection<String> clientIds) {
        if (clientIds.isEmpty()) {
            return new ArrayList<UserAccount>();
        }
        StringBuilder sql = new StringBuilder("select * from ").append("UserAccount");
        sql.append(" WHERE ").append("clientId").append(" IN (:clientIds)");


        Map<String, Object> params = new HashMap<String, Object>();
        params.put("clientIds", clientIds);


        // A NamedParameterJdbcTemplate is built on each call over the same DataSource, because
        // only that template expands the collection parameter.
        NamedParameterJdbcTemplate namedParamjdbcTemplate = new NamedParameterJdbcTemplate(this.jdbcTemplate.getDataSource());
        return namedParamjdbcTemplate.query(sql.toString(), params, new UserAccountMapper());
    }

    @Override
    public void add(Collection<UserAccount> userAccounts) {
        // Generated ids are not read back here, unlike in add(UserAccount). Each account still
        // gets its created and updated dates stamped by convertParams.
        if(null != userAccounts && ! userAccounts.isEmpty()){
            ArrayList<Map<String, Object>> propsList = new ArrayList<Map<String, Object>>();
            for(UserAccount userAccount : userAccounts) {
                propsList.add(convertParams(userAccount));
            }

            if(!propsList.isEmpty()){
                // executeBatch takes an array of maps, so the list is copied into a raw Map array
                // of the same size.
                Map<String, Object>[] batch = propsList.<Map<String, Object>>toArray(new Map[propsList.size()]);

                this.insert.executeBatch(batch);

            }

        }

    }

    /**
     * Changes the passed object: createdDate and updatedDate are both set to the same current time
     * before they are copied. The id is left out so the database generates it, and roles are
     * stored as JSON text.
     */
    private Map<String, Object> convertParams(UserAccount from) {
        Map<String, Object> to = new HashMap<String, Object>(COLUMN_NAMES.size());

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
        // The generated key comes back as a Number and is written into the caller's object as its
        // id.
        Number value = this.insert.executeAndReturnKey(convertParams(userAccount));

        LOG.debug("insert userAccount : {}", value.longValue());

        userAccount.setId(value.longValue());
    }

    /**
     * Writes every column in COLUMN_NAMES, so an unset property overwrites the stored value with
     * NULL.
     */
    @Override
    public void update(UserAccount userAccount) {
        // The timestamp is set before the column values are collected, so the new updatedDate is
        // the one written.
        userAccount.setUpdatedDate(new Date());

        StringBuilder sql = new StringBuilder("UPDATE ").append("UserAccount").append(" SET ");
        List<Object> values = new ArrayList<Object>();

        boolean isFirst = true;
        for(String columnName : COLUMN_NAMES){
            if(! isFirst){
                sql.append(", ");
            }else{
                isFirst = false;
            }
            sql.append(columnName).append(" = ?");
            // getDomainProperty maps each column name to its getter, so COLUMN_NAMES and that
            // method must name the same columns. An unmatched name binds NULL.
            values.add(getDomainProperty(userAccount, columnName));
        }

        // The id is appended as literal text after the bound SET values, so the parameter list
        // holds only the SET values.
        sql.append(" WHERE ").append("id").append(" = ").append(userAccount.getId());

        this.jdbcTemplate.update(sql.toString(), values.toArray());
    }

    //CHECKSTYLE:OFF
    protected StringBuilder appendLimitOffset(StringBuilder sql, Integer limit, Integer offset) {

        // A null offset counts as 0. With no limit, nothing is appended and the whole result is
        // returned. SQL Server only accepts OFFSET/FETCH after an ORDER BY, which is why callers
        // add ORDER BY id first. For example, offset 20 and limit 10 append " OFFSET  20  ROWS
        // FETCH NEXT 10 ROWS ONLY ".
        if (offset == null) {
            offset = 0;
        }

        if (limit != null) {
            sql.append(String.format(" OFFSET  %s ", offset));
            sql.append(String.format(" ROWS FETCH NEXT %s ROWS ONLY ", limit));
        }

        return sql;
    }
    //CHECKSTYLE:ON

    @Override
    public ResponseList<UserAccount> getPage(int limit, String cursor) {

        LOG.debug("getPage with limit {} , cursor {}", limit, cursor);
        // The cursor is the row offset written as a decimal string.
        Integer offset = this.toOffset(cursor);

        StringBuilder sql = new StringBuilder("select * from ").append("UserAccount");
        sql.append(" ORDER BY ").append("id").append(" ");
        this.appendLimitOffset(sql, limit, offset);
        List<UserAccount> data = this.jdbcTemplate.query(sql.toString(), new UserAccountMapper());
        // A null total makes prepareResponseList count every row of the table.
        return prepareResponseList(data, limit, cursor, null);
    }

    public Integer count(){
        return this.jdbcTemplate.queryForObject(String.format("select count(*) from %s", "UserAccount"), Integer.class);
    }

    public Integer countWithFilters(UserAccount domain){
        // Uses the same convert as getPageWithFields, so the total counts exactly the rows that
        // the filtered page draws from.
        StringBuilder sql = new StringBuilder("select count(*) from ").append("UserAccount").append(" ");
        List<Object> list = this.convert(sql, domain);

        return this.jdbcTemplate.queryForObject(sql.toString(), Integer.class, list.toArray());
    }

    @Override
    public Collection<UserAccount> findByFields(UserAccount domain) {
        StringBuilder sql = new StringBuilder("select * from ").append("UserAccount");
        // When every filter field is null, no WHERE is added and all rows are returned.
        List<Object> list = this.convert(sql, domain);
        return this.jdbcTemplate.query(sql.toString(), list.toArray(), new UserAccountMapper());
    }

    //CHECKSTYLE:OFF
    @Override
    public ResponseList<UserAccount> getPageWithFields(UserAccount domain, int limit, String cursor) {
        LOG.debug(" getPage with limit {} , cursor {}", limit, cursor);
        int offset = this.toOffset(cursor);
        StringBuilder sql = new StringBuilder("select * from ").append("UserAccount");
        // convert appends the WHERE clause straight onto sql, so it must run before ORDER BY and
        // OFFSET are added.
        List<Object> list = this.convert(sql, domain);

        sql.append(" order by ").append("id").append(" ");
        this.appendLimitOffset(sql, limit, offset);

        List<UserAccount> data = this.jdbcTemplate.query(sql.toString(), list.toArray(), new UserAccountMapper());

        // The total comes from a second, filtered count query, not from the size of the page.
        return this.prepareResponseList(data, limit, cursor, this.countWithFilters(domain));
    }
    //CHECKSTYLE:ON

    @Override
    public UserAccount findById(Long id) {
        String sql = String.format("select * from  %s where id = ?", "UserAccount");
        // Spring's queryForObject throws when no row has this id. Nothing here catches the
        // exception, unlike findByAccessToken in SessionDaoImpl.
        return this.jdbcTemplate.queryForObject(sql, new UserAccountMapper(), new Object[]{id});
    }

    //CHECKSTYLE:OFF
    private List<Object> convert(StringBuilder sql, UserAccount domain) {
        // The fixed order of calls sets the order of both the placeholders and the values, and
        // each call adds to both, so they stay aligned. For example, clientId "abc" with state 1
        // gives " WHERE clientId = ? AND state = ?" and values [abc, 1].
        List<Object> values = new LinkedList<Object>();
        StringBuilder whereClause = new StringBuilder();
        this.addParamInWhereClause(domain.getClientId(), "clientId", whereClause, values);
        this.addParamInWhereClause(domain.getSocialProviderUserId(), "socialProviderUserId", whereClause, values);
        this.addParamInWhereClause(domain.getState(), "state", whereClause, values);
        this.addParamInWhereClause(domain.getPasswordResetToken(), "passwordResetToken", whereClause, values);
        this.addParamInWhereClause(domain.getParentId(), "parentId", whereClause, values);
        this.addParamInWhereClause(domain.getType(), "type", whereClause, values);
        this.addParamInWhereClause(domain.getSocialProvider(), "socialProvider", whereClause, values);
        this.addParamInWhereClause(domain.getActivateAccountToken(), "activateAccountToken", whereClause, values);

        if(whereClause.length() > 0){
            sql.append(" WHERE ").append(whereClause.toString());
        }

        return values;
    }
    //CHECKSTYLE:ON

    private  StringBuilder addParamInWhereClause(Object value, String columnName, StringBuilder whereClause, List<Object> values) {
        // Null fields are skipped, so this filter cannot select rows where a column is NULL.
        if(value != null){
            values.add(value);

            if(whereClause.length() > 0){
                whereClause.append(" AND ");
            }

            whereClause.append(String.format("%s = ?", columnName));
        }

        return whereClause;
    }

    //CHECKSTYLE:OFF
    private Object getDomainProperty(UserAccount domain, String name) {
        Object value = null;
         if("id".equals(name)){
            value = domain.getId();
        }else if("clientId".equals(name)){
            value = domain.getClientId();
        }else if("clientSecret".equals(name)){
            value = domain.getClientSecret();
        }else if("createdBy".equals(name)){
            value = domain.getCreatedBy();
        }else if("createdDate".equals(name)){
            value = domain.getCreatedDate();
        }else if("parentId".equals(name)){
            value = domain.getParentId();
        }else if("passwordResetExpiresTime".equals(name)){
            value = domain.getPasswordResetExpiresTime();
        }else if("passwordResetToken".equals(name)){
            value = domain.getPasswordResetToken();
        }else if("roles".equals(name)){
            // Roles are converted to JSON text here, just as convertParams does on insert.
            value = collectionToString(domain.getRoles());
        }else if("socialProvider".equals(name)){
            value = domain.getSocialProvider();
        }else if("socialProviderUserId".equals(name)){
            value = domain.getSocialProviderUserId();
        }else if("state".equals(name)){
            value = domain.getState();
        }else if("type".equals(name)){
            value = domain.getType();
        }else if("updatedBy".equals(name)){
            value = domain.getUpdatedBy();
        }else if("updatedDate".equals(name)){
            value = domain.getUpdatedDate();
        }else if("version".equals(name)){
            value = domain.getVersion();
        }else if("activateAccountToken".equals(name)){
            value = domain.getActivateAccountToken();
        }else if("expireInSeconds".equals(name)){
            value = domain.getExpireInSeconds();
        }else if("expirePolicy".equals(name)){
            value = domain.getExpirePolicy();
        }

        return value;
    }
    //CHECKSTYLE:ON

    protected ResponseList<UserAccount> prepareResponseList(Collection<UserAccount> items, int limit, String cursor, Integer totalCount){
        // The cursor is parsed again here to get the offset the page was fetched from.
        Integer offset = this.toOffset(cursor);
        int total = totalCount != null ? totalCount : this.count();

        LOG.debug(String.format("records total=%d, offset=%d, limit=%d, items.size=%d", total, offset, limit, items.size()));

        // With a total of 25 and a limit of 10: offset 0 gives next "10" and no reverse; offset 10
        // gives next "20" and no reverse, since 10 - 10 is not above 0; offset 20 gives no next,
        // since 30 >= 25, and reverse "10".
        String nextCursor = offset + limit >= total ? null : this.toCursor(offset + limit);
        String reverseCursor = offset - limit > 0 ? this.toCursor(offset - limit) : null;

        LOG.debug("nextCursor={}, reverseCursor={}", nextCursor, reverseCursor);

        return (new ResponseList<>(items, nextCursor)).withTotal(total).withLimit(limit);
    }

    private int toOffset(String cursor) {
        int offset = 0;

        try {
            // Null and empty cursors mean the first page. Anything Integer.valueOf cannot parse
            // becomes InvalidArgumentsException instead of NumberFormatException.
            offset = (cursor == null || cursor.isEmpty()) ? 0 : Integer.valueOf(cursor);
        } catch (NumberFormatException e) {
            throw new InvalidArgumentsException("cursor string is invalid. cursor = " + cursor);
        }

        return offset;
    }

    private String toCursor(Integer offset) {
        return offset != null ? String.valueOf(offset) : null;
    }

    @Override
    public Iterable<UserAccount> findClientIdWithPrefix(String prefix) {
        // Returns at most 100 accounts, sorted by clientId. The prefix is bound as a parameter
        // with "%" added, but any % or _ inside the prefix still act as LIKE wildcards.
        String sql = String.format("select top(100) * from %s where clientId like ? order by clientId", "UserAccount");
        return this.jdbcTemplate.query(sql, new UserAccountMapper(), prefix + "%");
    }

    @Override
    public void delete(Long id) {
        String sql = String.format("delete from %s where id =?", "UserAccount");
        // A missing id deletes nothing and raises no error, and the debug line then logs false.
        int result = this.jdbcTemplate.update(sql, new Object[]{id});
        LOG.debug("delete userId {} successfully ? {}", id, result == 1);
    }
}
