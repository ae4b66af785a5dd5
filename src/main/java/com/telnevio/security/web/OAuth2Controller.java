/*
 * Serves the OAuth2 token endpoints under oauth2/token: a password grant, a client-credentials
 * grant read from a Basic Authorization header, a social-provider grant and a token refresh. Each
 * grant hands its credentials to UserSecurityService and gets back an AccessToken. While
 * supportCookie is true, it also copies the token into an access_token cookie through
 * populateAccessTokenCookie, which UserAccountController reuses. The password and social grants
 * wrap the service call in the optional UserListener's preProcess and afterProcess hooks, passing
 * an action name so one listener can tell the flows apart. Before doing anything else, the
 * password grant requires a live session for the calling client, checked by
 * checkAccessTokenCredentials.
 */
package com.telnevio.security.web;

import com.telnevio.common.AuthenticationException;
import com.telnevio.security.annotation.Authorization;
import com.telnevio.security.domain.Session;
import com.telnevio.security.domain.UserAccount;
import com.telnevio.security.interceptor.SecurityModule;
import com.telnevio.security.service.AccessToken;
import com.telnevio.security.service.UserSecurityService;
import com.wadpam.docrest.domain.RestCodes;
import com.wadpam.docrest.domain.RestReturn;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Set of OAuth2 flow controllers
 *
 *
 */

@RestController
@RequestMapping(value = "oauth2", produces = "application/json")
@RestReturn
public class OAuth2Controller {

    /**
     * Action names handed to UserListener so a shared listener can tell the password grant from
     * the social grant.
     */
    public static final String LOGIN_WITH_USER_RESOURCE_OWNER = "loginWithUserResourcesOwnerType";
    public static final String LOGIN_WITH_USER_SOCIAL_TYPE = "loginWithUserSocialType";


    /**
     * Request attribute under which the social grant stores the account on a first-time login; it
     * is set before afterProcess runs, so the listener can read it.
     */
    public static final String USER_ALREADY_EXIST = "USER_ALREADY_EXIST";
    /**
     * Request attribute a listener may set in preProcess to replace the login name used by the
     * password grant; only a non-empty String is honoured.
     */
    public static final String REAL_IDENTITY = "realIdentity";

    private static final Logger LOG = LoggerFactory.getLogger(OAuth2Controller.class);

    /**
     * Scheme prefix including the trailing space. The header is upper-cased before comparing, so
     * basic and Basic also match, and the prefix length of 6 is where the Base64 payload starts.
     */
    private static final String BASIC = "BASIC ";
    @Autowired
    private UserSecurityService service;

    /*
    *  Set true to keep access token inside response cookie
    * */
    private boolean supportCookie = true;

    /**
     * Optional hooks set through setListener; while null, every listener step is skipped.
     */
    private UserListener listener;

    /**
     * Resource Owner Password grant, mapped only when username, password and grant_type=password
     * are all present. The caller must already hold a client session token, and that session's
     * user becomes the parent account passed to the service. The order matters: check the token,
     * resolve the parent, then authenticate.
     */
    @RequestMapping(value = "token", method = RequestMethod.POST, params = {"username", "password", "grant_type=password"})
    @Authorization(userRoles = "ROLE_USER")
    @ResponseStatus(HttpStatus.OK)
    @RestReturn(highlightApiMessage = "authenticate with oAuth2 Resource Owner Password flow", value = AccessToken.class, entity = AccessToken.class, codes = @RestCodes(codes = "200,400,401,403,404,500"))
    public AccessToken authenticateOAuth2ResourceOwnenPasswordType(HttpServletRequest request,
                                                                   final HttpServletResponse response,
                                                                   final @RequestParam String username,
                                                                   final @RequestParam String password,
                                                                   final @RequestParam(required = true, value = "grant_type") String grantType) {


        // Throws AuthenticationException before any listener or service call if the caller's token
        // is missing, unknown or expired.
        checkAccessTokenCredentials(request);

        // Lower-cased with Locale.ROOT so locale-specific case rules cannot alter the name; for
        // example, Alice becomes alice.
        String loginName = username.toLowerCase(Locale.ROOT);

        if (listener != null) {
            LOG.debug("Invoke Listener - PreProcess : {}", LOGIN_WITH_USER_RESOURCE_OWNER);
            listener.preProcess(request, LOGIN_WITH_USER_RESOURCE_OWNER);
            // Read after preProcess so a listener can substitute the identity; the substituted
            // value is used as is, without lower-casing.
            Object realIdentity = request.getAttribute(REAL_IDENTITY);
            if (realIdentity instanceof String && StringUtils.isNotEmpty((String) realIdentity)) {
                // use realIdentity for authentication
                loginName = (String) realIdentity;
            }

        }
        // default session of anonymouse user
        final Long clientAccountId = Helper.getCurrentUserId(request);
        // 1. get parent account (client app) default role anon user
        final UserAccount parentUser = service.getUserAccountDetails(clientAccountId);
        // 2. do authentication
        final AccessToken body = service.authenticatedUserResourceOwnerPassword(loginName, password, parentUser);



        // Reached only when authentication succeeded, because a failing service call throws past
        // this point; it runs before the cookie is written.
        if (listener != null) {
            LOG.debug("Invoke Listener - afterProcess : {}", LOGIN_WITH_USER_RESOURCE_OWNER);
            listener.afterProcess(request, body, LOGIN_WITH_USER_RESOURCE_OWNER);
        }

        // 3. populate access token via cookie
        populateAccessTokenCookie(supportCookie, response, body);

        return body;
    }

    /**
     * Client Credentials grant: the client id and secret come from an HTTP Basic Authorization
     * header, not from request parameters.
     */
    @RequestMapping(value = "token", method = RequestMethod.POST, params = {"grant_type=client_credentials"})
    @Authorization(userRoles = "ROLE_ANONYMOUS")
    @ResponseStatus(HttpStatus.OK)
    @RestReturn(value = AccessToken.class, entity = AccessToken.class, codes = @RestCodes(codes = "200,400,401,403,404,500"), highlightApiMessage = "authenticate with oAuth2 Client Credentials flow")
    public AccessToken authenticateUserClientCredentialsType(
            final HttpServletResponse response,
            @RequestHeader(value = "Authorization", required = true) String authorization, final @RequestParam(required = true, value = "grant_type") String grantType) {

        // Guards calls that pass null directly; with required = true, Spring itself rejects a
        // request that lacks the header.
        if (authorization == null) {
            throw new AuthenticationException();
        }
        if (!authorization.toUpperCase(Locale.ROOT).startsWith(BASIC)) {
            throw new AuthenticationException();
        }

        // Decodes everything after the six-character prefix; the text is then split at its first
        // colon, so decoded text app:secret yields client id app and secret secret.
        final String authValue = new String(Base64.decodeBase64(authorization.substring(BASIC.length())));

        final String clientId = getClientUsername(authValue);
        final String secret = getClientPassword(authValue);

        // The service decides whether the pair is valid; its failures propagate, so no cookie is
        // set for a rejected client.
        final AccessToken body = service.authenticatedUserAccount(clientId, secret, UserSecurityService.USER_TYPE_CLIENT_CREDENTIALS);

        populateAccessTokenCookie(supportCookie, response, body);

        return body;

    }

    /**
     * Social grant that exchanges a provider access token for a local one, accepting both GET and
     * POST. Answers 201 Created when the service reports a first-time social login, and 200 OK
     * otherwise.
     */
    @RequestMapping(value = "token", method = {RequestMethod.POST, RequestMethod.GET}, params = {"grant_type=token"})
    @Authorization(userRoles = "ROLE_ANONYMOUS")
    @RestReturn(value = AccessToken.class, entity = AccessToken.class, codes = @RestCodes(codes = "200,400,401,403,404,500"), highlightApiMessage = "authenticate with oAuth2 Social Integration flow")
    public ResponseEntity<AccessToken> registerSocialAccountType(HttpServletRequest request,
                                                                 final HttpServletResponse response,
                                                                 final @RequestParam(required = true, value = "grant_type") String grantType,
                                                                 final @RequestParam(value = "access_token") String accessToken,
                                                                 final @RequestParam String providerId,
                                                                 final @RequestParam(required = false) String providerUserId,
                                                                 @RequestParam(value = "expires_in", defaultValue = "3600") Long expiresInSecond)
                                                                {
        if (listener != null) {
            LOG.debug("Invoke Listener - PreProcess : {}", LOGIN_WITH_USER_SOCIAL_TYPE);
            listener.preProcess(request, LOGIN_WITH_USER_SOCIAL_TYPE);
        }

        // Caps the lifetime at 1095 days, that is 1095 × 86400 = 94,608,000 seconds. A request for
        // 100,000,000 is lowered to the cap, while the default of 3600 passes unchanged.
        Long maxExpiresInSecond = TimeUnit.DAYS.toSeconds(1095L);
        // set the maximum value as 3 years for expires.
        if (expiresInSecond > maxExpiresInSecond) {
            LOG.warn("expiresInSecond {} sec is too big value. Set the maximum 3 years value", expiresInSecond);
            expiresInSecond = maxExpiresInSecond;

        }

        // providerUserId may be null because the parameter is optional; the service receives it as
        // is.
        AccessToken body = service.registerSocialAccountType(accessToken, providerId, providerUserId, expiresInSecond);


        HttpStatus httpStatus = HttpStatus.OK;
        // Boolean.TRUE.equals treats a null flag as not first-time, so a missing flag cannot cause
        // an unboxing NullPointerException.
        if (Boolean.TRUE.equals(body.getSocialFirstTime())) {

            // Looked up only on the first-time path and stored on the request before afterProcess,
            // so the listener sees the account.
            final UserAccount userAcount = service.getUserAccountDetails(body.getUserId());
            request.setAttribute(USER_ALREADY_EXIST, userAcount);
            httpStatus = HttpStatus.CREATED;

        }

        if (listener != null) {
            LOG.debug("Invoke Listener - afterProcess : {}", LOGIN_WITH_USER_SOCIAL_TYPE);
            listener.afterProcess(request, body, LOGIN_WITH_USER_SOCIAL_TYPE);
        }

        populateAccessTokenCookie(supportCookie, response, body);

        return new ResponseEntity<AccessToken>(body, httpStatus);

    }

    /**
     * Refreshes the session behind the current token and returns the same token string with the
     * session's new expiry. Returns null, and writes no cookie, when the service finds no session.
     */
    @RequestMapping(value = "token/refresh", method = {RequestMethod.GET, RequestMethod.POST})
    @ResponseStatus(HttpStatus.OK)
    @Authorization(userRoles = {"ROLE_USER_CREDENTIALS", "ROLE_USER_PWD"})
    @RestReturn(highlightApiMessage = "refresh token", value = ResponseEntity.class, entity = Void.class, codes = @RestCodes(codes = "200,401,403,404,500"))
    public AccessToken refreshToken(HttpServletRequest request, final HttpServletResponse response) {

        final String accessToken = Helper.getAccessTokenFromCookieOrParam(request);

        final Session session = service.refreshToken(accessToken);

        AccessToken body = null;

        if (session != null) {

            // Expiry is passed as epoch milliseconds taken from the session;
            // populateAccessTokenCookie turns it back into a Date for the cookie's Expires
            // attribute.
            body = new AccessToken(accessToken, session.getExpiresTime().getTime(), session.getUserAccountId());

            populateAccessTokenCookie(supportCookie, response, body);
        }

        return body;
    }


    /**
     * Writes the access_token cookie only when cookies are enabled and the body carries a
     * non-empty token; otherwise the response is left untouched. Because it uses setHeader, it
     * replaces any Set-Cookie header set earlier on the same response.
     */
    public static void populateAccessTokenCookie(boolean supportCookie,
                                                 HttpServletResponse response, AccessToken body) {
        if (supportCookie && body != null && StringUtils.isNotEmpty(body.getAccessToken())) {
            String secure = "; HttpOnly;SameSite=strict;";
            // The Secure flag is added only when SecurityModule reports secure cookies; HttpOnly
            // and SameSite=strict are added in both cases.
            if (SecurityModule.isCookieSecure()) {
                secure = ";Secure; HttpOnly;SameSite=strict;";
            }
            // Expires is rendered with Date.toString() of getExpiresIn(), read as epoch
            // milliseconds, and the attribute string follows Path=/ directly.
            response.setHeader("Set-Cookie", String.format("%s=%s;Expires=%s;Path=/%s",
                    "access_token", body.getAccessToken(), new Date(body.getExpiresIn()), secure));
        }

    }


    /**
     * Returns the text before the first colon, or the whole value when there is no colon; for
     * example, a:b:c gives a.
     */
    protected String getClientUsername(String authValue) {
        String username = authValue;
        int endIndex = authValue.indexOf(':');
        if (-1 < endIndex) {
            username = authValue.substring(0, endIndex);
        }
        return username;
    }

    /**
     * Returns the text after the first colon, so later colons stay in the secret: a:b:c gives b:c.
     * With no colon the whole value is returned, the same as getClientUsername.
     */
    protected String getClientPassword(String authValue) {
        String password = authValue;
        int beginIndex = authValue.indexOf(':');
        if (-1 < beginIndex) {
            password = authValue.substring(beginIndex + 1);
        }
        return password;
    }


    /**
     * Requires the request to carry a token for a known, unexpired session; each failure throws
     * AuthenticationException with its own message.
     */
    protected void checkAccessTokenCredentials(HttpServletRequest request) {
        final String accessToken = Helper.getAccessTokenFromCookieOrParam(request);

        if (null == accessToken) {
            throw new AuthenticationException("Unauthorized access_token type of user credentials must present");
        }
        final Session session = service.findSessionByAccessToken(accessToken, true);

        if (null == session) {
            throw new AuthenticationException("Unauthorized session is not found");
        }

        // Under the LAST_ACCESS policy, a session whose last access is recorded after its expiry
        // time counts as expired even before the wall-clock test below; a null time on either side
        // skips this test.
        if (UserSecurityService.ExpirePolicy.LAST_ACCESS.value().equals(session.getExpirePolicy())) {
            if (null != session.getExpiresTime() && null != session.getLastAccessTime() &&
                    session.getLastAccessTime().after(session.getExpiresTime())) {
                LOG.debug("AccessToken is expired {}", session.getExpiresTime());
                throw new AuthenticationException("accessToken is expired");
            }
        }

        // Applies to every policy: an expiry time earlier than now rejects the token, while a null
        // expiry time passes this check.
        if (session.getExpiresTime() != null) {
            if (session.getExpiresTime().getTime() < System.currentTimeMillis()) {
                LOG.debug(" accessToken is expired {}", session.getExpiresTime());
                throw new AuthenticationException("accessToken is expired");
            }
        }
    }


    /**
     * @param listener the listener to set
     */
    public void setListener(UserListener listener) {
        this.listener = listener;
    }
}
