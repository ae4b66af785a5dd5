/*
 * Integration tests run the security module on App Engine's local datastore, memcache, mail and
 * blobstore, which LocalServiceTestHelper brings up before each test and discards after it. Five
 * tests build a WebTestSupport around a Spring config class, get a client token and then drive
 * sign-up, login, admin paging, password-reset mail, session expiry and rate limiting through it.
 * Each of those closes the Spring context in a finally block. One of them keeps accounts in an H2
 * database in MySQL mode while still using memcache and mail. The last test writes a template
 * straight into the dev blobstore and renders it with Velocity.
 */
package com.telnevio.security;

import static com.telnevio.security.WebTestSupport.bearer;
import static com.telnevio.security.WebTestSupport.get;
import static com.telnevio.security.WebTestSupport.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.appengine.api.blobstore.BlobInfo;
import com.google.appengine.api.blobstore.BlobKey;
import com.google.appengine.api.blobstore.dev.BlobStorageFactory;
import com.google.appengine.api.mail.MailServicePb.MailMessage;
import com.google.appengine.tools.development.testing.LocalBlobstoreServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalDatastoreServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalMailServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalMemcacheServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.telnevio.common.MaximumRequestsLimitException;
import com.telnevio.common.gaesupport.service.GaeMemcacheManager;
import com.telnevio.common.gaesupport.velocity.VelocityHelper;
import com.telnevio.security.config.UserServiceGaeConfig;
import com.telnevio.security.config.UserServiceGaeSqlCloudConfig;
import com.telnevio.security.dao.SessionDao;
import com.telnevio.security.dao.UserAccountDao;
import com.telnevio.security.dao.gae.UserAccountDaoImpl;
import com.telnevio.security.domain.Session;
import com.telnevio.security.domain.UserAccount;
import com.telnevio.security.interceptor.SecurityModule;
import com.telnevio.security.service.UserSecurityService;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The module on App Engine's local datastore, memcache, mail and blobstore.
 */
public class GaeFlowTest {

    /**
     * JUnit makes a new test instance per test, so each test gets its own helper over all four
     * local services.
     */
    private final LocalServiceTestHelper helper = new LocalServiceTestHelper(new LocalDatastoreServiceTestConfig(),
            new LocalMemcacheServiceTestConfig(), new LocalMailServiceTestConfig(), new LocalBlobstoreServiceTestConfig());

    @Before
    public void setUp() {
        // This must run before any App Engine API is touched; tearDown then drops all stored
        // entities, cache entries and captured mails so tests don't see each other's data.
        helper.setUp();
    }

    @After
    public void tearDown() {
        helper.tearDown();
    }

    /**
     * The mails the local mail service has captured in this test; the callers take the last
     * element as the most recent.
     */
    private static List<MailMessage> sentMails() {
        return LocalMailServiceTestConfig.getLocalMailService().getSentMessages();
    }

    @Test
    public void tokenSignUpLoginAdminPagesAndResetMailOnTheDatastore() throws Exception {
        // This config is built without an external data source, unlike the SQL test below, which
        // passes an H2 one.
        WebTestSupport web = new WebTestSupport(UserServiceGaeConfig.class, null);
        try {
            String client = web.clientToken();
            // The admin token is obtained with the client token and is needed for the /admin
            // endpoints called below.
            String admin = web.adminToken(client, "admin@example.com");
            web.signUp(client, "first@example.com", "secret1");
            web.signUp(client, "second@example.com", "secret1");
            assertNotNull(web.login(client, "first@example.com", "secret1").get("accessToken").asText());
            UserAccountDao dao = web.context.getBean(UserAccountDao.class);
            assertEquals("[first@example.com]", UserAccountDaoImpl.convert(dao.findClientIdWithPrefix("first")).stream()
                    .map(UserAccount::getClientId).toList().toString());
            // An empty id list must give an empty result, not an error.
            assertTrue(dao.findByClientIds(Collections.<String>emptyList()).isEmpty());

            // With limit 2 the first page comes back full, along with a cursor for the rest.
            JsonNode page = web.call(bearer(get("/admin/oauth2/v1/users"), admin).param("type", "2").param("limit", "2"));
            assertEquals(2, page.get("items").size());
            JsonNode next = web.call(bearer(get("/admin/oauth2/v1/users"), admin).param("type", "2").param("limit", "2")
                    .param("cursor", page.get("cursor").asText()));
            // The follow-up page holds the one remaining user and a null cursor marks the end; its
            // first item differs from page one's, so the cursor moved forward instead of
            // repeating.
            assertEquals(1, next.get("items").size());
            assertTrue(next.get("cursor").isNull());
            assertNotEquals(page.get("items").get(0).get("id"), next.get("items").get(0).get("id"));

            // Password reset needs only the client token and a username, and the mail it sends
            // carries the reset token as a link parameter.
            web.call(bearer(post("/oauth2/v1/user/resetpassword"), client).param("username", "first@example.com"));
            MailMessage mail = sentMails().get(sentMails().size() - 1);
            assertEquals("first@example.com", mail.getTo(0));
            assertTrue(mail.getHtmlBody().contains("resetPasswordToken="));
        } finally {
            web.context.close();
        }
    }

    @Test
    public void expiredSessionsAreDeletedFromTheDatastore() throws Exception {
        WebTestSupport web = new WebTestSupport(UserServiceGaeConfig.class, null);
        try {
            String live = web.clientToken();
            // A session that expired one second ago is saved directly through the DAO, next to the
            // live client session created above.
            Session expired = new Session();
            expired.setAccessToken("old");
            expired.setExpiresTime(new Date(System.currentTimeMillis() - 1000));
            SessionDao dao = web.context.getBean(SessionDao.class);
            dao.add(expired);
            // Exactly one item is deleted, the expired one, and the live client session is still
            // found by its token afterwards.
            assertEquals(1, dao.deleteExpiredItems());
            assertNull(dao.findByAccessToken("old"));
            assertNotNull(web.service.findSessionByAccessToken(live, false));
        } finally {
            web.context.close();
        }
    }

    @Test
    public void aLastAccessSessionInUseOutlivesItsFirstExpiryOnMemcache() throws Exception {
        WebTestSupport web = new WebTestSupport(UserServiceGaeConfig.class, null);
        try {
            // LAST_ACCESS ties expiry to each use of the token, and 2 is passed as the lifetime
            // value.
            web.service.createUserTypeClientCredentials(null, "sliding-app", "sliding-secret",
                    UserSecurityService.ExpirePolicy.LAST_ACCESS.value(), 2L);
            String token = web.clientToken("sliding-app", "sliding-secret");
            // Neither 1200 ms wait alone outlasts the lifetime, but the 2400 ms total does if it
            // is counted from creation. The test has no assertions and passes only if both
            // sign-ups go through, which needs the first use to push expiry forward.
            Thread.sleep(1200);
            web.signUp(token, "early@example.com", "secret1");
            Thread.sleep(1200);
            web.signUp(token, "late@example.com", "secret1");
        } finally {
            web.context.close();
        }
    }

    @Test
    public void theRequestRateLimitTripsOnMemcache() throws Exception {
        WebTestSupport web = new WebTestSupport(UserServiceGaeConfig.class, null);
        // The throttle limit is static, so it is lowered before the requests and set back to 15,
        // 300 in finally to keep it from leaking into later tests.
        SecurityModule.setRequestRateThrottleLimit(15, 2);
        try {
            String token = web.clientToken();
            // Under the lowered limit this refresh after getting the token still passes, and the
            // next one is refused with MaximumRequestsLimitException.
            web.call(bearer(get("/oauth2/token/refresh"), token));
            web.failure(MaximumRequestsLimitException.class, bearer(get("/oauth2/token/refresh"), token));
        } finally {
            SecurityModule.setRequestRateThrottleLimit(15, 300);
            web.context.close();
        }
    }

    @Test
    public void sqlCloudConfigKeepsAccountsInTheDatabaseAndUsesMemcacheAndMail() throws Exception {
        WebTestSupport web = new WebTestSupport(UserServiceGaeSqlCloudConfig.class,
                WebTestSupport.h2("gaesql", "MySQL", "security-schema-mysql.sql"));
        try {
            String client = web.clientToken();
            web.signUp(client, "cloud@example.com", "secret1");
            Session stored = web.service.findSessionByAccessToken(client, false);
            // Even with accounts in SQL, the session is cached in memcache under its access token.
            assertTrue(GaeMemcacheManager.get(stored.getAccessToken()) instanceof Session);
            web.call(bearer(post("/oauth2/v1/user/resetpassword"), client).param("username", "cloud@example.com"));
            // Index 0 holds because the helper starts each test with an empty mail log.
            assertEquals("cloud@example.com", sentMails().get(0).getTo(0));
        } finally {
            web.context.close();
        }
    }

    @Test
    public void velocityRendersATemplateFromTheBlobstore() throws Exception {
        BlobKey key = new BlobKey("greeting-key");
        // The blob bytes and its BlobInfo are saved separately, and the renderer is given the file
        // name greeting.vm recorded in that info.
        try (OutputStream out = BlobStorageFactory.getBlobStorage().storeBlob(key)) {
            out.write("Hello $name!".getBytes(StandardCharsets.UTF_8));
        }
        BlobStorageFactory.getBlobInfoStorage().saveBlobInfo(
                new BlobInfo(key, "text/plain", new Date(), "greeting.vm", 12));
        // $name is filled from the map entry name -> World.
        assertEquals("Hello World!", VelocityHelper.renderTemplateAsHtmlText("greeting.vm",
                Collections.<String, Object>singletonMap("name", "World")));
    }
}
