/*
 * Runs the main flows through the SQL Server config on H2 in SQL Server mode, with a database of
 * its own that is closed in finally. Because the database starts empty, the admin page sees
 * exactly the three accounts this test creates, so the totals, page order and end cursor can be
 * checked exactly.
 */
package com.telnevio.security;

import static com.telnevio.security.WebTestSupport.bearer;
import static com.telnevio.security.WebTestSupport.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.telnevio.security.config.UserServiceSqlServerConfig;
import com.telnevio.security.dao.UserAccountDao;

import org.junit.Test;

/**
 * The module through UserServiceSqlServerConfig, on H2 in SQL Server mode with the SQL Server schema.
 */
public class SqlServerFlowTest {

    @Test
    public void tokenSignUpLoginTheAdminPageWithItsCursorAndThePrefixLookup() throws Exception {
        WebTestSupport web = new WebTestSupport(UserServiceSqlServerConfig.class,
                WebTestSupport.h2("sqlserver", "MSSQLServer", "security-schema-sqlserver.sql"));
        try {
            String client = web.clientToken();
            String admin = web.adminToken(client, "admin@example.com");
            web.signUp(client, "first@example.com", "secret1");
            web.signUp(client, "second@example.com", "secret1");
            assertNotNull(web.login(client, "second@example.com", "secret1").get("accessToken").asText());

            JsonNode first = web.call(bearer(get("/admin/oauth2/v1/users"), admin).param("type", "2").param("limit", "2"));
            // The fresh database holds the admin and the two new users, so the total is exactly 3.
            assertEquals(3, first.get("total").asInt());
            // The admin account was created first and comes first on the page.
            assertEquals("admin@example.com", first.get("items").get(0).get("clientId").asText());
            JsonNode last = web.call(bearer(get("/admin/oauth2/v1/users"), admin).param("type", "2").param("limit", "2")
                    .param("cursor", first.get("cursor").asText()));
            // With a limit of 2, the second page holds only the third account.
            assertEquals("second@example.com", last.get("items").get(0).get("clientId").asText());
            // A null cursor marks the last page.
            assertTrue(last.get("cursor").isNull());

            UserAccountDao dao = web.context.getBean(UserAccountDao.class);
            assertEquals("first@example.com", dao.findClientIdWithPrefix("fir").iterator().next().getClientId());
            // An empty list of client ids gives an empty result.
            assertTrue(dao.findByClientIds(java.util.Collections.<String>emptyList()).isEmpty());
        } finally {
            web.context.close();
        }
    }
}
