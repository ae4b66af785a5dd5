/*
 * Drives the security module end to end through MockMvc requests built by WebTestSupport. All
 * tests in the class share one H2 database in MySQL mode and one GreenMail SMTP server. A typical
 * test first fetches a client-credentials token, uses it to sign up or log in users, and then
 * checks the JSON answer, the Session read back through the service, or the exception the module
 * raised. Rows are never removed between tests, so each test uses usernames of its own; only the
 * mailboxes and the activation switch are reset before each test. Tests that change static
 * SecurityModule settings or the default Locale put them back in finally blocks.
 */
package com.telnevio.security;

import static com.telnevio.security.WebTestSupport.bearer;
import static com.telnevio.security.WebTestSupport.get;
import static com.telnevio.security.WebTestSupport.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.telnevio.common.AuthenticationException;
import com.telnevio.common.AuthorizationException;
import com.telnevio.common.BusinessException;
import com.telnevio.common.InvalidArgumentsException;
import com.telnevio.common.MaximumRequestsLimitException;
import com.telnevio.common.ObjectAlreadyExistsException;
import com.telnevio.common.ObjectNotFoundException;
import com.telnevio.security.config.UserServiceNoneGaeConfig;
import com.telnevio.security.dao.UserAccountDao;
import com.telnevio.security.domain.Session;
import com.telnevio.security.domain.UserAccount;
import com.telnevio.security.interceptor.SecurityModule;
import com.telnevio.security.service.SocialService;
import com.telnevio.security.service.UserSecurityService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.social.google.api.legacyprofile.impl.SocialUserProfile;

/**
 * Every job of the module through UserServiceNoneGaeConfig on H2 in MySQL mode.
 */
public class SecurityFlowTest {

    /**
     * SMTP server the tests read sent mails from; started once for the whole class.
     */
    private static GreenMail greenMail;
    /**
     * One context for the whole class, so accounts and sessions created by one test are still
     * there in the next.
     */
    private static WebTestSupport web;

    @BeforeClass
    public static void start() {
        greenMail = new GreenMail(ServerSetupTest.SMTP);
        greenMail.start();
        // The "flow" in-memory database is created and filled from the MySQL schema once, before
        // any test runs.
        web = new WebTestSupport(UserServiceNoneGaeConfig.class,
                WebTestSupport.h2("flow", "MySQL", "security-schema-mysql.sql"));
    }

    @AfterClass
    public static void stop() {
        web.context.close();
        greenMail.stop();
    }

    @Before
    public void reset() throws Exception {
        // Emptying the mailboxes lets lastMailBody and exact message counts, such as the 2
        // expected after a refused pending login, see only this test's mails.
        greenMail.purgeEmailFromAllMailboxes();
        // Activation is off unless a test turns it on; switching it back here keeps one test's
        // choice from leaking into the next.
        web.service.setActivatedNewAccountEnable(false);
    }

    /**
     * Answers the body of the newest received message; if no mail arrived, the index is -1 and the
     * array access throws.
     */
    private static String lastMailBody() {
        MimeMessage[] messages = greenMail.getReceivedMessages();
        return GreenMailUtil.getBody(messages[messages.length - 1]);
    }

    /**
     * Finds "name=" followed by lowercase hex digits and answers the digits, so
     * "activateAccountToken=3fa9" gives "3fa9"; the assertion message is the whole body, so a
     * failure shows the mail.
     */
    private static String tokenIn(String body, String name) {
        Matcher matcher = Pattern.compile(name + "=([0-9a-f]+)").matcher(body);
        assertTrue(body, matcher.find());
        return matcher.group(1);
    }

    @Test
    public void clientCredentialsGiveATokenAndAWrongSecretIsRefused() throws Exception {
        String token = web.clientToken();
        // A client token is 64 characters long.
        assertEquals(64, token.length());
        // The stored session's access token does not contain the token handed out, so the plain
        // value is not what is stored.
        assertFalse(web.service.findSessionByAccessToken(token, false).getAccessToken().contains(token));
        // The right client id with a wrong secret must fail with AuthenticationException.
        web.failure(AuthenticationException.class, post("/oauth2/token").param("grant_type", "client_credentials")
                .header("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString("test-app:wrong".getBytes())));

        // Under the Turkish locale, case conversion of "i" yields a dotted capital, so this
        // request checks that the lowercase "basic" scheme is still recognised.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        // The cookie setting is static and shared with later tests, which is why finally sets it
        // back to true.
        SecurityModule.setCookieSecure(false);
        try {
            MockHttpServletResponse response = web.mvc.perform(post("/oauth2/token").param("grant_type", "client_credentials")
                    .header("Authorization", "basic " + java.util.Base64.getEncoder().encodeToString("test-app:test-secret".getBytes())))
                    .andReturn().getResponse();
            assertEquals(200, response.getStatus());
            // The token response also sets a cookie, and that cookie is marked HttpOnly.
            assertTrue(response.getHeader("Set-Cookie").contains("HttpOnly"));
        } finally {
            Locale.setDefault(locale);
            SecurityModule.setCookieSecure(true);
        }
    }

    @Test
    public void passwordLoginGivesAUserTokenAndAWrongPasswordIsRefused() throws Exception {
        String client = web.clientToken();
        long userId = web.signUp(client, "login@example.com", "secret1").get("userId").asLong();
        // The login name differs in case from the sign-up name, so the username lookup has to
        // ignore case.
        JsonNode token = web.login(client, "Login@Example.com", "secret1");
        assertEquals(userId, token.get("userId").asLong());
        // expiresIn is an absolute expiry time in epoch milliseconds, not a duration, so it must
        // lie ahead of the current clock.
        assertTrue(token.get("expiresIn").asLong() > System.currentTimeMillis());
        Session session = web.service.findSessionByAccessToken(token.get("accessToken").asText(), false);
        assertTrue(session.getRoles().contains("ROLE_USER_PWD"));
        // A wrong password for an existing user fails with AuthenticationException.
        web.failure(AuthenticationException.class, bearer(post("/oauth2/token"), client)
                .param("grant_type", "password").param("username", "login@example.com").param("password", "nope"));
    }

    @Test
    public void socialLoginCreatesTheAccountOnceThroughACustomProvider() throws Exception {
        SocialService social = web.context.getBean(SocialService.class);
        // While no custom social service is set, a token grant for the twitter provider is
        // refused.
        web.failure(AuthenticationException.class, post("/oauth2/token").param("grant_type", "token")
                .param("access_token", "abc").param("providerId", "twitter"));
        social.setCustomSocialService((accessToken, providerId, appName) -> {
            SocialUserProfile profile = new SocialUserProfile();
            profile.setUserId("u-" + accessToken);
            profile.setEmail(accessToken + "@social.example.com");
            return profile;
        });
        try {
            JsonNode first = web.call(post("/oauth2/token").param("grant_type", "token")
                    .param("access_token", "abc").param("providerId", "twitter"));
            // The first token grant creates the account and flags socialFirstTime.
            assertTrue(first.get("socialFirstTime").asBoolean());
            JsonNode again = web.call(post("/oauth2/token").param("grant_type", "token")
                    .param("access_token", "abc").param("providerId", "twitter"));
            assertFalse(again.get("socialFirstTime").asBoolean());
            // The second grant with the same profile finds the account created by the first grant
            // instead of creating another.
            assertEquals(first.get("userId").asLong(), again.get("userId").asLong());
            String token = again.get("accessToken").asText();
            Session session = web.service.findSessionByAccessToken(token, false);
            assertTrue(session.getRoles().contains("ROLE_USER_SOCIAL"));
            assertTrue(session.getRoles().contains("ROLE_USER_TWITTER"));
            // The social account's clientId is the e-mail from the profile.
            assertEquals("abc@social.example.com",
                    web.call(bearer(get("/oauth2/v1/user/me"), token)).get("clientId").asText());
        } finally {
            // Clearing the stub keeps it from answering social logins in later tests.
            social.setCustomSocialService(null);
        }
    }

    @Test
    public void refreshMovesTheStoredExpiry() throws Exception {
        String token = web.clientToken();
        Session before = web.service.findSessionByAccessToken(token, false);
        // The pause makes the refreshed expiry strictly later than the first one, even at
        // millisecond resolution.
        Thread.sleep(20);
        JsonNode refreshed = web.call(bearer(get("/oauth2/token/refresh"), token));
        // A refresh keeps the same access token and only moves its expiry.
        assertEquals(token, refreshed.get("accessToken").asText());
        long stored = web.service.findSessionByAccessToken(token, false).getExpiresTime().getTime();
        // The expiry in the answer is exactly the one now stored on the session.
        assertEquals(refreshed.get("expiresIn").asLong(), stored);
        assertTrue(stored > before.getExpiresTime().getTime());
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        String client = web.clientToken();
        web.signUp(client, "logout@example.com", "secret1");
        String token = web.login(client, "logout@example.com", "secret1").get("accessToken").asText();
        web.call(bearer(get("/oauth2/v1/user/logout"), token));
        // After logout, the session can no longer be found by its token.
        assertNull(web.service.findSessionByAccessToken(token, true));
        // The ended token is then refused on a protected endpoint.
        web.failure(AuthenticationException.class, bearer(get("/oauth2/v1/user/me"), token));
    }

    @Test
    public void signUpActiveLogsInAndPendingSendsTheActivationMail() throws Exception {
        String client = web.clientToken();
        JsonNode active = web.signUp(client, "active@example.com", "secret1");
        // With activation off, sign-up answers a token whose session already exists.
        assertNotNull(web.service.findSessionByAccessToken(active.get("accessToken").asText(), false));

        web.service.setActivatedNewAccountEnable(true);
        JsonNode pending = web.signUp(client, "pending@example.com", "secret1");
        // With activation on, sign-up answers no token and a message pointing at the confirmation
        // mail.
        assertTrue(pending.get("accessToken").isNull());
        assertTrue(pending.get("message").asText().contains("confirmation e-mail"));
        assertEquals("pending@example.com", greenMail.getReceivedMessages()[0].getAllRecipients()[0].toString());
        // The activation link carries the host from the Host header WebTestSupport sends, followed
        // by the /api prefix.
        assertTrue(lastMailBody().contains("http://localhost:8080/api/oauth2/v1/user/activateconfirm?activateAccountToken="));
        // a pending user is refused at login, and the mail goes out again
        web.failure(AuthenticationException.class, bearer(post("/oauth2/token"), client).param("grant_type", "password")
                .param("username", "pending@example.com").param("password", "secret1"));
        // Two messages: one from sign-up, and one more sent when the pending user tried to log in.
        assertEquals(2, greenMail.getReceivedMessages().length);
    }

    @Test
    public void signUpRejectsABadNameATakenNameAShortPasswordAndAMissingAppType() throws Exception {
        String client = web.clientToken();
        web.signUp(client, "taken@example.com", "secret1");
        // A username that is not an e-mail address is rejected.
        web.failure(InvalidArgumentsException.class, bearer(post("/oauth2/v1/user"), client)
                .param("username", "not-an-email").param("password", "secret1"));
        // A username that is already registered is rejected.
        web.failure(ObjectAlreadyExistsException.class, bearer(post("/oauth2/v1/user"), client)
                .param("username", "taken@example.com").param("password", "secret1"));
        // A three-character password is rejected, and the message mentions 6.
        InvalidArgumentsException shortPassword = web.failure(InvalidArgumentsException.class,
                bearer(post("/oauth2/v1/user"), client).param("username", "short@example.com").param("password", "abc"));
        assertTrue(shortPassword.getMessage().contains("6"));
        web.service.setActivatedNewAccountEnable(true);
        // This request bypasses web.signUp and so sends no appType; once activation is on, that is
        // rejected.
        web.failure(InvalidArgumentsException.class, bearer(post("/oauth2/v1/user"), client)
                .param("username", "noapp@example.com").param("password", "secret1"));
    }

    @Test
    public void activationActivatesThePendingAccountOnce() throws Exception {
        String client = web.clientToken();
        web.service.setActivatedNewAccountEnable(true);
        web.signUp(client, "activate@example.com", "secret1");
        // Reads the activation token out of the mail the sign-up just sent.
        String activation = tokenIn(lastMailBody(), "activateAccountToken");
        // Activation is a plain GET without a bearer token, and it answers a new access token.
        JsonNode token = web.call(get("/oauth2/v1/user/activateconfirm").param("activateAccountToken", activation));
        assertNotNull(token.get("accessToken").asText());
        assertEquals("Your account has been activated successfully.", token.get("message").asText());
        // A second mail confirms the activation.
        assertTrue(lastMailBody().contains("has been activated"));
        assertNotNull(web.login(client, "activate@example.com", "secret1").get("accessToken"));
        // The same activation token is refused on a second use.
        web.failure(BusinessException.class, get("/oauth2/v1/user/activateconfirm").param("activateAccountToken", activation));
    }

    @Test
    public void resetPasswordRequestCheckAndConfirm() throws Exception {
        String client = web.clientToken();
        web.signUp(client, "reset@example.com", "secret1");
        // A reset request for an unknown username fails with ObjectNotFoundException.
        web.failure(ObjectNotFoundException.class, bearer(post("/oauth2/v1/user/resetpassword"), client)
                .param("username", "nobody@example.com"));
        web.call(bearer(post("/oauth2/v1/user/resetpassword"), client).param("username", "reset@example.com"));
        String body = lastMailBody();
        String reset = tokenIn(body, "resetPasswordToken");
        // The reset link points at /ios/resetpassword on the request host, unlike the activation
        // link, which points at an /api path.
        assertTrue(body.contains("http://localhost:8080/ios/resetpassword?resetPasswordToken=" + reset));

        // The GET confirm only checks the token; the POST that follows still accepts the same
        // token.
        web.call(get("/oauth2/v1/user/resetpasswordconfirm").param("resetPasswordToken", reset));
        web.call(post("/oauth2/v1/user/resetpasswordconfirm").param("resetPasswordToken", reset)
                .param("newPassword", "secret2"));
        assertTrue(lastMailBody().contains("password has been changed"));
        assertNotNull(web.login(client, "reset@example.com", "secret2").get("accessToken"));
        // After the password has been changed, the reset token is refused.
        web.failure(BusinessException.class, get("/oauth2/v1/user/resetpasswordconfirm").param("resetPasswordToken", reset));
    }

    @Test
    public void passwordChangeNeedsTheOldPasswordAndANewOne() throws Exception {
        String client = web.clientToken();
        web.signUp(client, "change@example.com", "secret1");
        String token = web.login(client, "change@example.com", "secret1").get("accessToken").asText();
        // A wrong old password is refused.
        web.failure(BusinessException.class, bearer(post("/oauth2/v1/user/password"), token)
                .param("oldPassword", "wrong1").param("newPassword", "secret2"));
        // A new password equal to the old one is refused.
        web.failure(BusinessException.class, bearer(post("/oauth2/v1/user/password"), token)
                .param("oldPassword", "secret1").param("newPassword", "secret1"));
        web.call(bearer(post("/oauth2/v1/user/password"), token).param("oldPassword", "secret1").param("newPassword", "secret2"));
        assertNotNull(web.login(client, "change@example.com", "secret2").get("accessToken"));
    }

    @Test
    public void meShowsTheAccountWithTheSessionRolesAndNoSecrets() throws Exception {
        String client = web.clientToken();
        web.signUp(client, "me@example.com", "secret1");
        String token = web.login(client, "me@example.com", "secret1").get("accessToken").asText();
        JsonNode me = web.call(bearer(get("/oauth2/v1/user/me"), token));
        assertEquals("me@example.com", me.get("clientId").asText());
        // The roles shown come from the session, so ROLE_USER_PWD from the password login is among
        // them.
        assertTrue(me.get("roles").toString().contains("ROLE_USER_PWD"));
        // Secrets and reset tokens are left out of the answer.
        assertFalse(me.has("clientSecret"));
        assertFalse(me.has("passwordResetToken"));
    }

    @Test
    public void adminReadsAUserAndPagesThroughUsersByType() throws Exception {
        String client = web.clientToken();
        String admin = web.adminToken(client, "admin-page@example.com");
        long id = web.signUp(client, "paged@example.com", "secret1").get("userId").asLong();
        assertEquals("paged@example.com", web.call(bearer(get("/admin/oauth2/v1/users/" + id), admin)).get("clientId").asText());
        // An id with no account fails with ObjectNotFoundException.
        web.failure(ObjectNotFoundException.class, bearer(get("/admin/oauth2/v1/users/999999"), admin));

        JsonNode first = web.call(bearer(get("/admin/oauth2/v1/users"), admin).param("type", "2").param("limit", "1"));
        assertEquals(1, first.get("items").size());
        // At least two accounts exist, the admin and the new one; accounts left over from other
        // tests in the shared database may raise the total.
        assertTrue(first.get("total").asInt() >= 2);
        JsonNode second = web.call(bearer(get("/admin/oauth2/v1/users"), admin).param("type", "2").param("limit", "1")
                .param("cursor", first.get("cursor").asText()));
        // Passing the cursor from the first page yields a different account on the second page.
        assertNotEquals(first.get("items").get(0).get("id"), second.get("items").get(0).get("id"));
        // A page limit of 101 is refused.
        web.failure(InvalidArgumentsException.class, bearer(get("/admin/oauth2/v1/users"), admin).param("limit", "101"));
    }

    @Test
    public void adminDeactivatingAUserEndsItsSessions() throws Exception {
        String client = web.clientToken();
        String admin = web.adminToken(client, "admin-state@example.com");
        long id = web.signUp(client, "state@example.com", "secret1").get("userId").asLong();
        String token = web.login(client, "state@example.com", "secret1").get("accessToken").asText();
        web.call(bearer(get("/oauth2/v1/user/me"), token));
        // Setting state 0 deactivates the account.
        web.call(bearer(post("/admin/oauth2/v1/users/" + id + "/state"), admin).param("state", "0"));
        // The session that worked a moment earlier is refused once the account is deactivated.
        web.failure(AuthenticationException.class, bearer(get("/oauth2/v1/user/me"), token));
        // Logging in again is refused as well.
        web.failure(AuthenticationException.class, bearer(post("/oauth2/token"), client).param("grant_type", "password")
                .param("username", "state@example.com").param("password", "secret1"));
    }

    @Test
    public void adminSetsRoles() throws Exception {
        String client = web.clientToken();
        String admin = web.adminToken(client, "admin-roles@example.com");
        long id = web.signUp(client, "roles@example.com", "secret1").get("userId").asLong();
        // Both role names are sent under the one "roles[]" parameter.
        web.call(bearer(post("/admin/oauth2/v1/users/" + id + "/roles"), admin).param("roles[]", "ROLE_USER", "ROLE_BRAND"));
        assertTrue(web.service.getUserAccountDetails(id).getRoles().contains("ROLE_BRAND"));
        String token = web.login(client, "roles@example.com", "secret1").get("accessToken").asText();
        // A session opened after the change carries the new role.
        assertTrue(web.call(bearer(get("/oauth2/v1/user/me"), token)).get("roles").toString().contains("ROLE_BRAND"));
    }

    @Test
    public void adminCreatesAClientAppOnceAndItKeepsItsPolicyThroughUpdates() throws Exception {
        String client = web.clientToken();
        String admin = web.adminToken(client, "admin-client@example.com");
        web.call(bearer(post("/admin/oauth2/v1/user"), admin).param("type", "client_credentials")
                .param("clientId", "second-app").param("clientSecret", "second-secret")
                .param("expirePolicy", "2").param("expireInSeconds", "60"));
        // A second create with the same clientId is refused even when every other field differs.
        web.failure(ObjectAlreadyExistsException.class, bearer(post("/admin/oauth2/v1/user"), admin)
                .param("type", "client_credentials").param("clientId", "second-app").param("clientSecret", "x")
                .param("expirePolicy", "1").param("expireInSeconds", "60"));
        long id = web.context.getBean(UserAccountDao.class).findByClientId("second-app").getId();
        // The roles are changed after creation, and the checks below show that the expiry policy
        // and lifetime given at creation still hold.
        web.call(bearer(post("/admin/oauth2/v1/users/" + id + "/roles"), admin).param("roles[]", "ROLE_USER_CREDENTIALS"));
        JsonNode token = web.call(post("/oauth2/token").param("grant_type", "client_credentials").header("Authorization",
                "Basic " + java.util.Base64.getEncoder().encodeToString("second-app:second-secret".getBytes())));
        long lifetime = token.get("expiresIn").asLong() - System.currentTimeMillis();
        // The lifetime given at creation is 60 seconds; the lower bound of 50 seconds leaves room
        // for the time spent running the requests.
        assertTrue(lifetime > 50_000 && lifetime <= 60_000);
        assertEquals(UserSecurityService.ExpirePolicy.LAST_ACCESS.value(),
                web.service.findSessionByAccessToken(token.get("accessToken").asText(), false).getExpirePolicy());
    }

    @Test
    public void theDaoFindsClientIdsByPrefixAndDeletes() throws Exception {
        String client = web.clientToken();
        web.signUp(client, "prefix-a@example.com", "secret1");
        web.signUp(client, "prefix-b@example.com", "secret1");
        UserAccountDao dao = web.context.getBean(UserAccountDao.class);
        List<String> found = new ArrayList<String>();
        for (UserAccount account : dao.findClientIdWithPrefix("prefix-")) {
            found.add(account.getClientId());
        }
        // Exactly the two "prefix-" accounts come back, in ascending clientId order.
        assertEquals(Arrays.asList("prefix-a@example.com", "prefix-b@example.com"), found);
        dao.delete(dao.findByClientId("prefix-a@example.com").getId());
        // After the delete, a lookup by clientId finds nothing.
        assertNull(dao.findByClientId("prefix-a@example.com"));
    }

    @Test
    public void aMissingOrUnknownTokenIsRefused() throws Exception {
        // A request with no token is refused, and so is one with a token no session has.
        web.failure(AuthenticationException.class, get("/oauth2/v1/user/me"));
        web.failure(AuthenticationException.class, bearer(get("/oauth2/v1/user/me"), "unknown"));
    }

    @Test
    public void anExpiredFixedSessionIsRefused() throws Exception {
        String token = web.clientToken();
        Session session = web.service.findSessionByAccessToken(token, true);
        // The expiry is set one second in the past, so even a refresh with this token must be
        // refused.
        session.setExpiresTime(new Date(System.currentTimeMillis() - 1000));
        web.failure(AuthenticationException.class, bearer(get("/oauth2/token/refresh"), token));
    }

    @Test
    public void aLastAccessSessionSlidesWhileUsedAndExpiresWhenIdle() throws Exception {
        // A client app with the last-access policy and a 3600-second window, created directly
        // through the service.
        web.service.createUserTypeClientCredentials(null, "sliding-app", "sliding-secret",
                UserSecurityService.ExpirePolicy.LAST_ACCESS.value(), 3600L);
        String token = web.clientToken("sliding-app", "sliding-secret");
        Session session = web.service.findSessionByAccessToken(token, true);
        long now = System.currentTimeMillis();
        // The last access was 3,000,000 ms (50 minutes) ago and the expiry is 600,000 ms ahead, so
        // the session is still alive.
        session.setLastAccessTime(new Date(now - 3_000_000));
        session.setExpiresTime(new Date(now + 600_000));
        web.call(bearer(post("/oauth2/v1/user"), token).param("username", "slide@example.com").param("password", "secret1"));
        // The request renews the expiry to at least one hour after now: now + 3,600 s × 1000 = now
        // + 3,600,000 ms.
        assertTrue(session.getExpiresTime().getTime() >= now + 3_600_000);

        // The last access is now 4,000,000 ms ago, longer than the 3,600,000 ms window, and the
        // expiry lies 400,000 ms in the past.
        session.setLastAccessTime(new Date(now - 4_000_000));
        session.setExpiresTime(new Date(now - 400_000));
        // The next request is therefore refused.
        web.failure(AuthenticationException.class, bearer(post("/oauth2/v1/user"), token)
                .param("username", "idle@example.com").param("password", "secret1"));
    }

    @Test
    public void aRoleThatDoesNotMatchIsRefused() throws Exception {
        String client = web.clientToken();
        web.signUp(client, "plain@example.com", "secret1");
        String user = web.login(client, "plain@example.com", "secret1").get("accessToken").asText();
        // A user without ROLE_ADMIN is refused on the admin list with AuthorizationException
        // rather than AuthenticationException.
        web.failure(AuthorizationException.class, bearer(get("/admin/oauth2/v1/users"), user));
        // A client-credentials token is refused on the user endpoint for the same reason.
        web.failure(AuthorizationException.class, bearer(get("/oauth2/v1/user/me"), client));
    }

    @Test
    public void theRequestRateLimitTrips() throws Exception {
        String token = web.clientToken();
        // With the limit set to (15, 3), two refreshes pass and the third is refused; the token
        // was fetched before the limit changed.
        SecurityModule.setRequestRateThrottleLimit(15, 3);
        try {
            web.call(bearer(get("/oauth2/token/refresh"), token));
            web.call(bearer(get("/oauth2/token/refresh"), token));
            web.failure(MaximumRequestsLimitException.class, bearer(get("/oauth2/token/refresh"), token));
        } finally {
            // Sets back the limit the other tests run with, because the setting is static.
            SecurityModule.setRequestRateThrottleLimit(15, 300);
        }
    }
}
