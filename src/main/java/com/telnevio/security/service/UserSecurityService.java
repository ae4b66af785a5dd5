/*
 * Carries the account and session logic of the endpoints, working on top of UserAccountService for
 * accounts, SessionService for stored sessions and a CacheService for sessions already looked up.
 * Every successful login ends in createSession, which stores a Session with a fresh random token,
 * the granted roles and an expiry, and returns that raw token to the caller. The session lifetime
 * and policy come from the client account the user logs in under. Reset and activation flows keep
 * a random token on the account and clear it once used. Settings are plain fields read on each
 * call, so a setter affects only later requests.
 */
package com.telnevio.security.service;

import com.telnevio.common.AuthenticationException;
import com.telnevio.common.BusinessException;
import com.telnevio.common.InvalidArgumentsException;
import com.telnevio.common.ObjectAlreadyExistsException;
import com.telnevio.common.ObjectNotFoundException;
import com.telnevio.common.ResponseList;
import com.telnevio.security.cache.CacheService;
import com.telnevio.security.cache.LocalCacheServiceImpl;
import com.telnevio.security.domain.Session;
import com.telnevio.security.domain.UserAccount;
import com.telnevio.security.interceptor.AuthorizationConfigPolicy;
import com.telnevio.security.interceptor.UserRole;
import com.telnevio.security.web.Helper;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Hex;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.social.google.api.legacyprofile.impl.SocialUserProfile;
import org.springframework.stereotype.Service;

/**
 * The service behind every endpoint: logins and their sessions, accounts, and the account
 * e-mails. Passwords and client secrets are stored encoded.
 */
@Service
public class UserSecurityService extends UserAccountManager {

    /**
     * Codes of the requesting app, passed to the account e-mails; the pending-login resend always
     * uses APP_TYPE_WEB.
     */
    public static final Long APP_TYPE_IOS = 1L;
    public static final Long APP_TYPE_ANDROID = 2L;
    public static final Long APP_TYPE_WEB = 3L;

    /**
     * Each login path checks the stored type, so, for example, a social account cannot log in by
     * password.
     */
    public static final Long USER_TYPE_CLIENT_CREDENTIALS = 1L;
    public static final Long USER_TYPE_USERNAME_PASSWORD = 2L;
    public static final Long USER_TYPE_SOCIAL = 3L;

    /**
     * Only STATE_ACTIVE may log in by password; a STATE_PENDING account carries an activation
     * token.
     */
    public static final Long STATE_INACTIVE = 0L;
    public static final Long STATE_ACTIVE = 1L;
    public static final Long STATE_PENDING = 2L;

    /**
     * 3600 seconds, used when no client account gives a lifetime.
     */
    public static final long DEFAULT_EXPIRE_IN_SECONDS = TimeUnit.HOURS.toSeconds(1);

    /**
     * The code of most BusinessExceptions thrown here; an invalid reset token uses -107 instead.
     */
    private static final int BUSINESS_ERROR_CODE = -100;
    /**
     * Accepts text with no whitespace or @, then one @, then a domain containing at least one dot,
     * so a domain without a dot is rejected.
     */
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    /**
     * One shared generator, used for every token.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private static boolean gaeServer;

    /**
     * How a session's expiry is counted: from its last use, or fixed from its login.
     */
    public enum ExpirePolicy {
        /**
         * These numbers are what the expirePolicy fields of sessions and accounts store.
         */
        FIXED(1L), LAST_ACCESS(2L);

        private final Long value;

        ExpirePolicy(Long value) {
            this.value = value;
        }

        public Long value() {
            return value;
        }
    }

    @Autowired
    private UserAccountService userAccountService;
    @Autowired
    private SessionService sessionService;
    @Autowired
    private SocialService socialService;

    private final MessageService messageService = new MessageService();
    /**
     * BCrypt salts each encoding, so stored values must be checked with matches and never compared
     * as text.
     */
    private final PasswordEncoder passwordEncoder = new BCryptPasswordEncoder();
    /**
     * A local cache by default; setMemCacheService replaces it.
     */
    private CacheService memCacheService = new LocalCacheServiceImpl();
    /**
     * When set, its rules replace the length check entirely.
     */
    private UserPasswordValidator userPasswordValidator;
    private boolean activatedNewAccountEnable;
    /**
     * Applies only while no validator is set.
     */
    private int minPasswordLength = 6;
    /**
     * 86400 seconds, so a reset link works for one day.
     */
    private long resetPasswordExpiresInSeconds = TimeUnit.DAYS.toSeconds(1);

    public static void setGAEServer(boolean gaeServer) {
        UserSecurityService.gaeServer = gaeServer;
    }

    // ---------------------------------------------------------------- sessions

    /**
     * The session of a raw token, from the cache when it holds it; null for an unknown token. The
     * cache keys a session by its stored token.
     */
    public Session findSessionByAccessToken(String accessToken, boolean useCache) {
        if (accessToken == null) {
            return null;
        }
        if (useCache) {
            // The lookup key is the encoded form of the raw token, the same form as the stored
            // token under which sessions are cached.
            Session cached = (Session) memCacheService.get(sessionService.encodeToken(accessToken));
            if (cached != null) {
                return cached;
            }
        }
        // On a cache miss or with useCache false the store is read; with useCache true, a found
        // session is cached so the next lookup skips the store.
        Session session = sessionService.findByAccessToken(accessToken);
        if (session != null && useCache) {
            memCacheService.put(session.getAccessToken(), session);
        }
        return session;
    }

    /**
     * The client logs in with its own roles and is its own lifetime owner, so its expireInSeconds
     * and expirePolicy shape the session.
     */
    public AccessToken authenticatedUserAccount(String clientId, String secret, Long type) {
        UserAccount account = userAccountService.findByUsername(clientId);
        // One message covers an unknown id, a wrong type and a wrong secret, so the answer does
        // not reveal which check failed.
        if (account == null || !type.equals(account.getType()) || !passwordMatches(secret, account)) {
            throw new AuthenticationException("The client id or secret is incorrect.");
        }
        return login(account, account.getRoles(), account);
    }

    public AccessToken authenticatedUserResourceOwnerPassword(String loginName, String password, UserAccount parentUser) {
        UserAccount account = userAccountService.findByUsername(loginName);
        if (account == null || !USER_TYPE_USERNAME_PASSWORD.equals(account.getType())
                || !passwordMatches(password, account)) {
            throw new AuthenticationException(message(MessageService.ERR_USER_LOGIN_PWD_INVALID_KEY));
        }
        // A pending account is refused only after its password has matched. The activation mail is
        // sent again using the locale and host of the current request, which must therefore exist.
        if (STATE_PENDING.equals(account.getState())) {
            HttpServletRequest request = Helper.getCurrentRequest();
            sendActivateAccountByMail(account.getClientId(), account.getActivateAccountToken(),
                    request.getLocale().toString(), hostName(request), APP_TYPE_WEB);
            throw new AuthenticationException(message(MessageService.ERROR_CODE_USERNAME_NOT_ACTIVATED_KEY, loginName));
        }
        // Any state other than active, null included, is refused.
        if (!STATE_ACTIVE.equals(account.getState())) {
            throw new AuthenticationException(message(MessageService.ERROR_CODE_STATE_INACTIVE_KEY, loginName));
        }
        // The session gets the account's roles plus ROLE_USER_PWD, and its lifetime comes from
        // parentUser.
        return login(account, withRoles(account.getRoles(), UserRole.ROLE_USER_PWD), parentUser);
    }

    public AccessToken registerSocialAccountType(String accessToken, String providerId, String providerUserId,
            Long expiresInSecond) {
        SocialUserProfile profile = socialService.getSocialProvider(accessToken, providerId, null);
        // The provider's own user id wins over the one the caller passed.
        String socialUserId = profile.getUserId() != null ? profile.getUserId() : providerUserId;
        Collection<UserAccount> found = userAccountService.findBySocialProviderAndId(providerId, socialUserId);
        // A null or empty result means a first login, which creates an active social account with
        // ROLE_USER.
        boolean firstTime = found == null || found.isEmpty();
        UserAccount account;
        if (firstTime) {
            account = new UserAccount();
            // With no e-mail in the profile, the login name becomes provider and id joined by a
            // colon, e.g. google:123.
            account.setClientId(profile.getEmail() != null ? profile.getEmail() : providerId + ":" + socialUserId);
            account.setType(USER_TYPE_SOCIAL);
            account.setState(STATE_ACTIVE);
            account.setRoles(new ArrayList<String>(Arrays.asList(UserRole.ROLE_USER)));
            account.setSocialProvider(providerId);
            account.setSocialProviderUserId(socialUserId);
            userAccountService.create(account);
        } else {
            // When several accounts match, the first one returned is used.
            account = found.iterator().next();
        }
        Set<String> roles = withRoles(account.getRoles(), UserRole.ROLE_USER_SOCIAL);
        // For example, provider google gives ROLE_USER_GOOGLE, which is added only if it is a
        // known role.
        String providerRole = "ROLE_USER_" + String.valueOf(providerId).toUpperCase();
        if (AuthorizationConfigPolicy.ALL_ROLES.contains(providerRole)) {
            roles.add(providerRole);
        }
        // Social sessions take the caller's lifetime and the FIXED policy, not a client account's.
        AccessToken token = createSession(account.getId(), roles, expiresInSecond, ExpirePolicy.FIXED.value());
        token.setSocialFirstTime(firstTime);
        return token;
    }

    /**
     * Moves the expiry of a live session to now plus its lifetime.
     */
    public Session refreshToken(String accessToken) {
        Session session = findSessionByAccessToken(accessToken, true);
        long now = System.currentTimeMillis();
        if (session == null || session.getExpiresTime() == null || session.getExpiresTime().getTime() < now) {
            // A missing, expiry-less or already expired session is refused with code 1.
            throw new AuthenticationException("Your session is invalid.Please login again", 1);
        }
        // Keeps the session's length. Example: last access at t with expiry at t+60 min gives a 60
        // min lifetime, so a refresh at t+30 min moves the expiry to t+90 min.
        long lifetime = session.getExpiresTime().getTime() - session.getLastAccessTime().getTime();
        // The dao updates only the access time and count, so the session is stored anew under the
        // same raw token.
        sessionService.delete(Collections.singletonList(session));
        session.setAccessToken(accessToken);
        session.setLastAccessTime(new Date(now));
        session.setExpiresTime(new Date(now + lifetime));
        sessionService.create(session);
        // The fresh copy replaces the cached one, so cached reads see the new expiry.
        memCacheService.put(session.getAccessToken(), session);
        return session;
    }

    public void logOut(String accessToken) {
        if (accessToken == null) {
            return;
        }
        // A null token returns above without touching the store or cache.
        Session session = sessionService.findByAccessToken(accessToken);
        if (session != null) {
            sessionService.delete(Collections.singletonList(session));
        }
        // The cache entry is evicted even when no stored session was found.
        memCacheService.delete(sessionService.encodeToken(accessToken));
    }

    // ---------------------------------------------------------------- accounts

    public AccessToken createNewUserNamePasswordAccount(String loginName, String password, UserAccount parentUser,
            Long state, String locale, String hostName, Long appType) {
        // Checks run in this order: login-name format, then duplicates, then the password, so a
        // bad e-mail is reported before a weak password.
        if (loginName == null || !EMAIL.matcher(loginName).matches()) {
            throw new InvalidArgumentsException(message(MessageService.ERROR_CODE_INVALID_USERNAME_KEY));
        }
        if (userAccountService.findByUsername(loginName) != null) {
            throw new ObjectAlreadyExistsException(message(MessageService.ERR_CODE_USERNAME_ALREADY_EXISTED_KEY, loginName));
        }
        validatePassword(password);
        UserAccount account = new UserAccount();
        account.setClientId(loginName);
        account.setClientSecret(passwordEncoder.encode(password));
        account.setType(USER_TYPE_USERNAME_PASSWORD);
        // parentUser must not be null here.
        account.setParentId(parentUser.getId());
        account.setRoles(new ArrayList<String>(Arrays.asList(UserRole.ROLE_USER)));
        account.setState(state);
        if (STATE_PENDING.equals(state)) {
            // Only pending accounts get an activation token.
            account.setActivateAccountToken(newToken());
        }
        userAccountService.create(account);
        if (STATE_PENDING.equals(state)) {
            sendActivateAccountByMail(loginName, account.getActivateAccountToken(), locale, hostName, appType);
            // A pending account gets no session, only its id, with a null token and an expiry of
            // 0.
            return new AccessToken(null, 0, account.getId());
        }
        // An active or inactive account is logged in at once under parentUser's lifetime.
        return login(account, withRoles(account.getRoles(), UserRole.ROLE_USER_PWD), parentUser);
    }

    public AccessToken activateAccountByTokenAndSendNotification(String token, String locale, String hostName) {
        // Only pending accounts match, and the token is cleared below, so a token activates an
        // account once.
        UserAccount account = userAccountService.findByActivateAccountTokenAndState(token, STATE_PENDING);
        if (account == null) {
            throw new BusinessException(message(MessageService.ERROR_CODE_INVALID_TOKEN_KEY), BUSINESS_ERROR_CODE);
        }
        account.setState(STATE_ACTIVE);
        account.setActivateAccountToken(null);
        userAccountService.update(account);
        sendActivateAccountConfirmationByEmail(account.getClientId(), locale, hostName);
        // The lifetime owner is the stored parent account; without a parent, the default lifetime
        // and a null policy apply.
        return login(account, withRoles(account.getRoles(), UserRole.ROLE_USER_PWD),
                getUserAccountDetails(account.getParentId()));
    }

    public void resetPassword(String username, String locale, String hostName, Long appType) {
        UserAccount account = userAccountService.findByUsername(username);
        if (account == null) {
            throw new ObjectNotFoundException(message(MessageService.ERR_RESET_PWD_NOT_FOUND_KEY, username));
        }
        // Client and social accounts have no password to reset; the message names the social
        // provider.
        if (!USER_TYPE_USERNAME_PASSWORD.equals(account.getType())) {
            throw new BusinessException(message(MessageService.ERROR_CODE_INVALID_USER_TYPE_KEY,
                    account.getSocialProvider()), BUSINESS_ERROR_CODE);
        }
        // A new token replaces any earlier one, so only the latest mail's link works.
        account.setPasswordResetToken(newToken());
        // Example: with the default 86400 seconds, the token expires 24 hours from now.
        account.setPasswordResetExpiresTime(new Date(System.currentTimeMillis()
                + TimeUnit.SECONDS.toMillis(resetPasswordExpiresInSeconds)));
        userAccountService.update(account);
        sendResetPasswordByMail(username, account.getPasswordResetToken(), locale, hostName, appType);
    }

    public boolean isResetPasswordTokenAvailable(String token) {
        return findByValidResetToken(token) != null;
    }

    public void resetPasswordConfirm(String token, String newPassword, String locale, String hostName) {
        UserAccount account = findByValidResetToken(token);
        if (account == null) {
            // Unknown, expiry-less and expired tokens all get this one answer.
            throw new BusinessException("This reset password token is invalid or it is expired", -107);
        }
        validatePassword(newPassword);
        account.setClientSecret(passwordEncoder.encode(newPassword));
        // Clearing both fields makes the token single-use.
        account.setPasswordResetToken(null);
        account.setPasswordResetExpiresTime(null);
        userAccountService.update(account);
        sendResetConfirmEmail(account.getClientId(), locale, hostName);
    }

    public void updateUserPassword(Long userId, String oldPassword, String newPassword) {
        UserAccount account = findExistingAccount(userId);
        if (!passwordMatches(oldPassword, account)) {
            throw new BusinessException(message(MessageService.ERROR_CODE_OLD_PWD_NOT_MATCH_KEY), BUSINESS_ERROR_CODE);
        }
        // oldPassword is known to be non-null here, because passwordMatches returned true.
        if (oldPassword.equals(newPassword)) {
            throw new BusinessException(message(MessageService.ERROR_OLD_NEW_PWD_NOT_SAME_KEY), BUSINESS_ERROR_CODE);
        }
        validatePassword(newPassword);
        account.setClientSecret(passwordEncoder.encode(newPassword));
        userAccountService.update(account);
    }

    // ---------------------------------------------------------------- admin

    /**
     * The account, or null when there is none.
     */
    public UserAccount getUserAccountDetails(Long id) {
        if (id == null) {
            return null;
        }
        // A missing row makes findById throw EmptyResultDataAccessException, which is turned into
        // null here.
        try {
            return userAccountService.findById(id);
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    /**
     * A page of the accounts of a type, of all types when type is null.
     */
    public ResponseList<UserAccount> getUserAccountsByType(Long type, int limit, String cursor) {
        // A query by example: only type is set, so a null type leaves every field open.
        UserAccount filter = new UserAccount();
        filter.setType(type);
        return userAccountService.getPageWithFields(filter, limit, cursor);
    }

    /**
     * A state other than active also ends the user's sessions.
     */
    public void updateUserState(Long fromUserId, Long userId, Long state) {
        UserAccount account = findExistingAccount(userId);
        account.setState(state);
        userAccountService.update(account);
        LOG.info("user {} set the state of user {} to {}", fromUserId, userId, state);
        if (!STATE_ACTIVE.equals(state)) {
            Collection<Session> sessions = sessionService.getDao().findByUserId(userId);
            if (sessions != null) {
                // Each session is evicted from the cache under its stored token and then deleted,
                // so later lookups find neither a cached nor a stored copy.
                for (Session session : sessions) {
                    memCacheService.delete(session.getAccessToken());
                }
                sessionService.delete(sessions);
            }
        }
    }

    public void updateUserRoles(Long currentUserId, Long userId, Collection<String> roles) {
        UserAccount account = findExistingAccount(userId);
        // The list replaces the account's roles; sessions already issued keep the roles they were
        // created with.
        account.setRoles(roles);
        userAccountService.update(account);
        LOG.info("user {} set the roles of user {} to {}", currentUserId, userId, roles);
    }

    public void createUserTypeClientCredentials(Long parentId, String clientId, String clientSecret,
            Long expirePolicy, Long expireInSeconds) {
        if (userAccountService.findByUsername(clientId) != null) {
            throw new ObjectAlreadyExistsException(message(MessageService.ERR_CODE_USERNAME_ALREADY_EXISTED_KEY, clientId));
        }
        UserAccount account = new UserAccount();
        account.setClientId(clientId);
        account.setClientSecret(passwordEncoder.encode(clientSecret));
        account.setType(USER_TYPE_CLIENT_CREDENTIALS);
        account.setParentId(parentId);
        // The client is active at once; its expiry settings later shape the sessions of users who
        // log in under it.
        account.setRoles(new ArrayList<String>(Arrays.asList(UserRole.ROLE_USER_CREDENTIALS)));
        account.setState(STATE_ACTIVE);
        account.setExpirePolicy(expirePolicy);
        account.setExpireInSeconds(expireInSeconds);
        userAccountService.create(account);
    }

    /**
     * The host's client apps: each one that does not exist yet is created.
     */
    public void setClientCredentials(Collection<ClientCredentials> clients) {
        for (ClientCredentials client : clients) {
            // Existing clients are skipped, so a changed secret or policy for a client that
            // already exists is not applied.
            if (userAccountService.findByUsername(client.getClientId()) == null) {
                createUserTypeClientCredentials(null, client.getClientId(), client.getClientSecret(),
                        client.getExpirePolicy() == null ? null : client.getExpirePolicy().value(),
                        client.getExpireInSeconds());
            }
        }
    }

    // ---------------------------------------------------------------- helpers

    /**
     * Stores a new session for the account and answers its raw token; the lifetime and policy are
     * those of the given client account.
     */
    private AccessToken login(UserAccount account, Collection<String> roles, UserAccount lifetimeOwner) {
        // Example: an owner with 3600 seconds and policy 2 gives a one-hour LAST_ACCESS session; a
        // null owner gives the 3600-second default and a null policy.
        Long expireInSeconds = lifetimeOwner == null ? null : lifetimeOwner.getExpireInSeconds();
        return createSession(account.getId(), roles,
                expireInSeconds == null ? DEFAULT_EXPIRE_IN_SECONDS : expireInSeconds,
                lifetimeOwner == null ? null : lifetimeOwner.getExpirePolicy());
    }

    private AccessToken createSession(Long userId, Collection<String> roles, long expireInSeconds, Long expirePolicy) {
        // The raw token is returned to the caller and also handed to sessionService.create.
        String rawToken = newToken();
        Date now = new Date();
        Session session = new Session();
        session.setAccessToken(rawToken);
        session.setUserAccountId(userId);
        session.setRoles(roles);
        // The invocation count starts at 0 and the last access time at creation.
        session.setApiInvocationCount(0L);
        session.setCreatedDate(now);
        session.setLastAccessTime(now);
        session.setExpiresTime(new Date(now.getTime() + TimeUnit.SECONDS.toMillis(expireInSeconds)));
        session.setExpirePolicy(expirePolicy);
        sessionService.create(session);
        // expiresIn carries the absolute expiry in epoch milliseconds, not a duration.
        return new AccessToken(rawToken, session.getExpiresTime().getTime(), userId);
    }

    public UserAccount findExistingAccount(Long userId) {
        UserAccount account = getUserAccountDetails(userId);
        // A null id also ends here, since getUserAccountDetails returns null for it.
        if (account == null) {
            throw new ObjectNotFoundException(String.format("User id [%s] not found.", userId));
        }
        return account;
    }

    private UserAccount findByValidResetToken(String token) {
        UserAccount account = userAccountService.findByResetPasswordToken(token);
        // An account is returned only if its token is known, has an expiry and that expiry has not
        // passed.
        if (account == null || account.getPasswordResetExpiresTime() == null
                || account.getPasswordResetExpiresTime().getTime() < System.currentTimeMillis()) {
            return null;
        }
        return account;
    }

    private boolean passwordMatches(String raw, UserAccount account) {
        // A null input or a missing stored secret gives false without calling the encoder.
        return raw != null && account.getClientSecret() != null && passwordEncoder.matches(raw, account.getClientSecret());
    }

    private void validatePassword(String password) {
        if (userPasswordValidator != null) {
            List<ErrorValidation> errors = userPasswordValidator.validate(password);
            // Only the first error's message is reported.
            if (errors != null && !errors.isEmpty()) {
                throw new InvalidArgumentsException(errors.get(0).getMessage());
            }
        } else if (password == null || password.length() < minPasswordLength) {
            throw new InvalidArgumentsException(message(MessageService.ERROR_CODE_INVALID_PASSWORD_KEY, minPasswordLength));
        }
    }

    private static Set<String> withRoles(Collection<String> roles, String role) {
        // The set keeps insertion order and drops duplicates: ROLE_USER plus ROLE_USER_PWD gives
        // both in that order, and adding a role already present changes nothing.
        Set<String> result = new LinkedHashSet<String>();
        if (roles != null) {
            result.addAll(roles);
        }
        result.add(role);
        return result;
    }

    private static String newToken() {
        // 32 random bytes encode to 64 hex characters.
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Hex.encodeHexString(bytes);
    }

    private static String hostName(HttpServletRequest request) {
        // Builds the scheme, then ://, then the raw Host header of the request.
        return String.format("%s://%s", request.getScheme(), request.getHeader("Host"));
    }

    private String message(String key, Object... args) {
        // The template is looked up with a null locale, then its format specifiers are filled with
        // args, such as the login name.
        return String.format(messageService.getMessage(key, null), args);
    }

    // ---------------------------------------------------------------- settings

    public CacheService getMemcacheService() {
        // Returns whichever cache is currently set, the local default or one given through the
        // setter.
        return memCacheService;
    }

    public void setMemCacheService(CacheService memCacheService) {
        this.memCacheService = memCacheService;
    }

    public void setUserPasswordValidator(UserPasswordValidator userPasswordValidator) {
        this.userPasswordValidator = userPasswordValidator;
    }

    public boolean isActivatedNewAccountEnable() {
        return activatedNewAccountEnable;
    }

    public void setActivatedNewAccountEnable(boolean activatedNewAccountEnable) {
        this.activatedNewAccountEnable = activatedNewAccountEnable;
    }

    public void setMinPasswordLength(int minPasswordLength) {
        this.minPasswordLength = minPasswordLength;
    }

    public void setResetPasswordExpiresInSeconds(long resetPasswordExpiresInSeconds) {
        this.resetPasswordExpiresInSeconds = resetPasswordExpiresInSeconds;
    }

}
