/*
 * Guards every controller request in three steps, in a fixed order. First it counts requests per
 * access token in rotating cache buckets and rejects the request once the limit is reached. Next
 * it resolves the token to a session, enforces expiry and publishes the user id, the roles and the
 * session. Last it matches "METHOD:uri" against ordered role rules unless the URI is whitelisted.
 * The rules and whitelists live in static collections built at startup from Authorization
 * annotations and configuration, so every instance shares them. Per-request state is kept in
 * request attributes and a thread-local that afterCompletion clears.
 */
package com.telnevio.security.interceptor;

import com.telnevio.common.AuthenticationException;
import com.telnevio.common.AuthorizationException;
import com.telnevio.common.MaximumRequestsLimitException;
import com.telnevio.common.util.Tracer;
import com.telnevio.security.annotation.Authorization;
import com.telnevio.security.cache.CacheService;
import com.telnevio.security.domain.Session;
import com.telnevio.security.service.UserPasswordValidator;
import com.telnevio.security.service.UserSecurityService;
import com.telnevio.security.web.Helper;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * <p/>
 * Security module is integrated to system (this is an implementation of Interceptor_
 * access token is verified & throttle max request is checked.
 * A central place which is attached to Interceptor for any controller request.
 *
 */
public class SecurityModule extends HandlerInterceptorAdapter {

    /**
     * Request attribute holding the Set of roles granted to the caller; verifyAccessToken writes
     * it and verifyRoleAuthorization reads it, so the second must run after the first.
     */
    public static final String ATTR_NAME_ROLES = "com.telnevio.security.roles";
    /**
     * Request attribute holding the caller's user account id as a string, or ANONYMOUS when no
     * session was found.
     */
    public static final String ATTR_NAME_USERNAME = "com.telnevio.security.username";
    public static final String ANONYMOUS = "[ANONYMOUS]";

    /**
     * When true, verifyAccessToken writes the raw access token into the trace.
     */
    private Boolean enableTokenInfoLog = false;

    /**
     * Whitelist filled by setWhitelistedUrls and by annotations granting ROLE_ANONYMOUS; maps a
     * URI, where * stands for one path segment, to the HTTP methods that bypass the token and role
     * checks.
     */
    public final static Map<String, Collection<String>> WHITELISTED_METHODS
            = new ConcurrentHashMap<String, Collection<String>>();

    /**
     * Fixed whitelist filled in the static block; isWhitelistedMethod consults it before
     * WHITELISTED_METHODS.
     */
    private static final Map<String, Collection<String>> INTERNAL_WHITELISTED_METHODS
            = new ConcurrentHashMap<String, Collection<String>>();

    /**
     * Ordered role rules compiled from "(METHODS):uri" keys; isRoleAuthorized lets only the first
     * matching rule decide, so list order matters.
     */
    protected static final List<Entry<Pattern, Set<String>>> RULED_METHODS
            = new ArrayList<Entry<Pattern, Set<String>>>();
    
    private static final Logger LOG = LoggerFactory.getLogger(SecurityModule.class);
    /**
     * Session of the request running on this thread; it is set in verifyAccessToken and reset in
     * afterCompletion.
     */
    private static final ThreadLocal<Session> CURRENTSESSION = new ThreadLocal<Session>();
    /**
     * Limit on the sum of all bucket counters for one token; the request that brings the sum to
     * this value is already rejected.
     */
    private static int maxRequest = 300; //Max request
    /**
     * Minutes added to the current time to give the expiry passed to the cache for each new bucket
     * counter.
     */
    private static int limitThrotlleTimerInMinutes = 15; //Minute
    /**
     * Static, so setCookieSecure switches the response headers for every instance.
     */
    private static boolean cookieSecure = true;

    /**
     * 180 seconds split into 10-second slots gives 18 buckets, the count passed to
     * getKeysForAllBuckets; changing either value means changing that literal too.
     */
    private final int bucketInterval = 10;
    private final int bucketWindowInSeconds = 180;


    @Autowired
    private UserSecurityService userSecurityService;
    @Autowired
    private ListableBeanFactory listableBeanFactory;
    
    /**
     * Prefix joined in front of every path taken from annotations; it must be set before the rules
     * are built.
     */
    private String rootContextApi = "/api";
    
    static {
        INTERNAL_WHITELISTED_METHODS.put("/api/oauth2/token",
                Arrays.asList(HttpAction.GET.getValue(), HttpAction.POST.getValue()));
        INTERNAL_WHITELISTED_METHODS.put("/api/oauth2/v1/user/activateconfirm",
                Arrays.asList(HttpAction.GET.getValue(), HttpAction.POST.getValue()));
        INTERNAL_WHITELISTED_METHODS.put("/_ah/upload",
                Arrays.asList(HttpAction.GET.getValue(), HttpAction.POST.getValue()));
        INTERNAL_WHITELISTED_METHODS.put("/api/_admin/*",
                Arrays.asList(HttpAction.GET.getValue(), HttpAction.POST.getValue()));
        INTERNAL_WHITELISTED_METHODS.put("/api/oauth2/v1/user/resetpasswordconfirm",
                Arrays.asList(HttpAction.GET.getValue(), HttpAction.POST.getValue()));

    }


    /**
     * This method is overriding existing preHandle in  {@link org.springframework.web.servlet.handler.HandlerInterceptorAdapter}
     * then serve to a central place for every  Http Request  to check Throttle Max Request, Verify AccessToken
     * and Role Authorization, basically it's  After Validator Security Filter
     * {@link com.telnevio.security.interceptor.SecurityModule}.
     *
     * @param request  with HttpServletRequest
     * @param response with HttpServletResponse
     * @param handler  is handler
     * @return return true, if everything is verified.
     * @throws IOException
     * @throws ServletException
     */
    public boolean preHandle(HttpServletRequest request,
                             HttpServletResponse response, Object handler)
            throws IOException, ServletException {
        // Each step either passes or throws an authentication, authorization or limit exception,
        // so a request reaching the end is fully verified.
        Tracer.mark("SecurityModule.start");
        Tracer.mark(String.format("Check method : %s request uri %s", getEffectiveMethod(request), request.getRequestURI()));

        try {
            // Throttling runs before authentication and only counts requests whose token resolves
            // to a session.
            boolean checkThrottleMaxRequest = checkThrottleMaxRequest(request, response);
            if (!checkThrottleMaxRequest) {
                Tracer.mark("SecurityModule.checkThrottleMaxRequest = false");
                return false;
            }

            // Also stores the roles attribute and the thread-local session that the next step
            // relies on.
            String username = verifyAccessToken(request, response);
            if (username == null) {
                Tracer.mark("SecurityModule.verifyAccessToken = false");
                return false;
            }
            boolean isAuthorized = verifyRoleAuthorization(request, response);
            if (!isAuthorized) {
                Tracer.mark("SecurityModule.verifyRoleAuthorization = false");
                return false;
            }
        } finally {
            // Runs even when a check throws, so the trace is always closed and output.
            Tracer.markAndOutput("SecurityModule.end");
        }
        return true;
    }


    @Override
    public void afterCompletion(HttpServletRequest request,
                                HttpServletResponse response, Object handler, Exception ex)
            throws Exception {

        // Extra hardening headers are added only while cookieSecure is on.
        if (cookieSecure) {
            response.setHeader("Cache-control", "no-store, no-cache");
            response.setHeader("X-XSS-Protection", "1; mode=block");
            response.setHeader("Strict-Transport-Security", "max-age=31536000 ; includeSubDomains");
        }

        // Servlet threads are reused, so without this reset getCurrentSession could hand a later
        // request the previous caller's session.
        CURRENTSESSION.set(null);
        super.afterCompletion(request, response, handler, ex);
    }

    /**
     * Check Throttle Max Request
     * it's basically a check max request till now and if request are been more then limit then it will be thrown
     * {@link com.telnevio.common.MaximumRequestsLimitException}
     *
     * @param request  with HttpServletRequest
     * @param response with HttpServletResponse
     * @return boolean
     */
    public boolean checkThrottleMaxRequest(HttpServletRequest request, HttpServletResponse response) {
        Tracer.mark("checkThrottleMaxRequest.start");
        LOG.debug("========checkThrottleMaxRequest======");

        // Requests without a token, or with one that finds no session, are not rate limited here;
        // verifyAccessToken decides what happens to them.
        String accessToken = Helper.getAccessTokenFromCookieOrParam(request);
        Session session = getSession(accessToken);

        if (null == session) {
            return true;
        }

        long milli = System.currentTimeMillis();
        // Seconds in the current 180-second window divided by 10 gives a slot from 0 to 17; for
        // example 1000005 s mod 180 is 105, and 105 / 10 is slot 10, so the key is "token:10". The
        // same slot recurs every 180 seconds, so its counter keeps growing while the cache still
        // holds it.
        long bucketNumber = milli / 1000 % bucketWindowInSeconds / bucketInterval;
        String key = String.format("%s:%s", accessToken, bucketNumber);
        LOG.debug(" bucketKey : {} ", key);
        long expirationTime = milli + TimeUnit.MINUTES.toMillis(limitThrotlleTimerInMinutes);
        // Creates the counter at 1 for a new slot and otherwise adds 1 to the existing one.
        boolean inserted = getMemcacheService().putIfNotExist(key, 1L, expirationTime);
        if (!inserted) {
            getMemcacheService().increament(key, 1);
        }

        // Reads all 18 slot keys for the token and adds up the counters returned; each value is
        // cast to Long, so they must be stored as longs.
        Map<Object, Object> mapRates = getMemcacheService().getAll(getKeysForAllBuckets(accessToken, 18));
        long total = 0;

        Object k;
        Object v;
        for (Entry<Object, Object> item : mapRates.entrySet()) {
            k = item.getKey();
            v = item.getValue();
            LOG.debug("{} : {}", k, v);
            total += ((Long) v);
        }

        LOG.debug("number of api called : {} : maxRequest allowed {}", total, maxRequest);
        // With maxRequest 300, a sum of 300 is logged once and rejected; sums above it are
        // rejected without another info log.
        if (total >= maxRequest) {
            String msg = String.format("userId : %s <%s> has surpassed the limit of allowable requests.",
                    session.getUserAccountId(), Helper.getRemoteAddress(request));
            if (total == maxRequest) {
                LOG.info(msg);
            }
            // Takes back this request's own increment, so rejected calls past the limit do not
            // keep raising the counter.
            if (total > maxRequest) {
                getMemcacheService().increament(key, -1);
            }

            throw new MaximumRequestsLimitException(msg);
        }
        Tracer.mark("checkThrottleMaxRequest.end");
        return true;
    }

    /**
     * Builds the cache keys of all bucket slots for the access token
     *
     * @param accessToken of {@link String}
     * @param slots       of {@link Integer}
     * @return {@link Collection<Object>} keys
     */
    private Collection<Object> getKeysForAllBuckets(String accessToken, int slots) {
        // For token "abc" and 18 slots this yields "abc:0" through "abc:17", the same format as
        // the bucket keys.
        Collection<Object> keys = new ArrayList<Object>();

        for (int i = 0; i < slots; i++) {
            keys.add(String.format("%s:%s", accessToken, i));
        }
        return keys;
    }

    private CacheService getMemcacheService() {
        return userSecurityService.getMemcacheService();
    }

    /**
     * Static, so the new limits apply to every instance and take effect on the next request.
     */
    public static void setRequestRateThrottleLimit(Integer minutes, int maxRequest) {
        SecurityModule.limitThrotlleTimerInMinutes = minutes;
        SecurityModule.maxRequest = maxRequest;
    }

    /**
     * To get Session from accessToken
     *
     * @param accessToken of {@link String}
     * @return Session of {@link Session}
     */
    private Session getSession(String accessToken) {
        // A request without a token counts as having no session instead of being looked up.
        if (null == accessToken) {
            return null;
        }
        return userSecurityService.findSessionByAccessToken(accessToken, true);
    }

    /**
     * To verify accessToken and  populate roles in  HttpServletRequest
     *
     * @param request  with  Http Servlet Request {@link javax.servlet.http.HttpServletRequest}
     * @param response with Http Servlet Response {@link HttpServletResponse}
     * @throws {@link com.telnevio.common.AuthenticationException}
     */
    public String verifyAccessToken(HttpServletRequest request, HttpServletResponse response) {
        Tracer.mark("verifyAccessToken.start");
        LOG.debug("========verifyAccessToken======");
        // Stays ANONYMOUS when no session is found and the path is whitelisted.
        String userName = ANONYMOUS;
        String accessToken = Helper.getAccessTokenFromCookieOrParam(request);
        long now = System.currentTimeMillis();
        String method = getEffectiveMethod(request);
        String requestUri = request.getRequestURI();
        boolean isWhitelistedMethod = isWhitelistedMethod(requestUri, method);
        Session session = getSession(accessToken);

        // A missing or unknown token is accepted only on whitelisted method and URI pairs; any
        // other pair fails with an authentication error.
        if (null == session) {
            if (!isWhitelistedMethod) {
                LOG.error("Invalid accessToken");
                throw new AuthenticationException("Your session is invalid.Please login again", 1);
            }
        } else {
            // Sliding expiry: once expired the token is rejected; otherwise the expiry is pushed
            // forward by the session's original lifetime.
            if (UserSecurityService.ExpirePolicy.LAST_ACCESS.value().equals(session.getExpirePolicy())) {
                if (null != session.getExpiresTime()
                        && null != session.getLastAccessTime()
                        && now > session.getExpiresTime().getTime()) {
                    LOG.debug("AccessToken is expired %s {}", session.getExpiresTime());
                    throw new AuthenticationException("accessToken is expired");
                }
                // The lifetime is the gap between expiry and last access; with last access at t
                // and expiry at t+1800000 ms, a request at t+1200000 moves the expiry to t+3000000
                // and the last access to t+1200000.
                long expiresInMillis = session.getExpiresTime().getTime() - session.getLastAccessTime().getTime();
                session.setExpiresTime(new Date(now + expiresInMillis));
                session.setLastAccessTime(new Date(now));
                // Writes the session back to the cache under its access token, so the next lookup
                // sees the new expiry.
                getMemcacheService().put(session.getAccessToken(), session);
            } else {
                // Any other policy uses a fixed expiry that is checked only when one is set.
                if (session.getExpiresTime() != null
                        && session.getExpiresTime().getTime() < System.currentTimeMillis()) {
                    LOG.error("accessToken is expired %s {}", session.getExpiresTime());
                    throw new AuthenticationException("Your session is expired.Please login again", 1);
                }
            }

            userName = String.valueOf(session.getUserAccountId());
        }


        // Runs for sessionless whitelisted requests too, leaving an empty role set rather than no
        // attribute.
        populateRolesRequestAttribute(request, session, isWhitelistedMethod);
        if (session != null) {
            session.setLanguage(request.getLocale());
        }
        // Set even when the session is null, so a whitelisted anonymous request also overwrites
        // any leftover value.
        CURRENTSESSION.set(session);
        request.setAttribute(ATTR_NAME_USERNAME, userName);

        LOG.debug(String.format("username is %s with grantRoles %s ", userName,
                request.getAttribute(ATTR_NAME_ROLES)));

        if (enableTokenInfoLog) {
            Tracer.mark(String.format("token-info: %s", accessToken));
        }
        Tracer.mark(String.format("verifyAccessToken.end-%s", userName));

        return userName;
    }

    /**
     * Sets the session roles on the {@link HttpServletRequest} as attribute ATTR_NAME_ROLES ("com.telnevio.security.roles"),
     * an empty set when there is no session or no roles
     *
     * @param request          as  Http Servlet Request {@link HttpServletRequest}
     * @param session          of {@link Session}
     * @param isWhiteListMethod isWhiteListMethod
     */
    private void populateRolesRequestAttribute(HttpServletRequest request, Session session, boolean isWhiteListMethod) {
        // The session's roles are copied into a new set, so later changes to the attribute leave
        // the session untouched.
        Set<String> roles = new HashSet<String>();

        if (session != null) {

            if (null != session.getRoles() && !session.getRoles().isEmpty()) {
                roles.addAll(session.getRoles());
            }
        }

        request.setAttribute(ATTR_NAME_ROLES, roles);
    }

    /**
     * To verify Authorization with meaning Request is Authorized with roles
     *
     * @param request  as  Http Servlet Request {@link HttpServletRequest}
     * @param response as  Http Servlet Response {@link HttpServletResponse}
     * @throws AuthorizationException
     */
    public boolean verifyRoleAuthorization(HttpServletRequest request, HttpServletResponse response) {
        Tracer.mark("verifyRoleAuthorization.start");
        LOG.debug("========verifyRoleAuthorization======");

        // Relies on verifyAccessToken having set this attribute earlier in the same request.
        Collection<String> grantedRoles = (Collection<String>) request.getAttribute(ATTR_NAME_ROLES);
        String method = getEffectiveMethod(request);
        String requestUri = request.getRequestURI();
        boolean isWhitelistedMethod = isWhitelistedMethod(requestUri, method);

        // Whitelisted pairs pass without any role check, so requests with no session still get
        // through.
        if (isWhitelistedMethod) {
            LOG.debug("method {} , URI {} is in whiteList , return true!", method, requestUri);
            return true;
        }

        Tracer.mark(String.format("RestAPI.%s[%s].start", requestUri, method));
        // Matches against the shared static rule list, so the result depends on the last rule
        // build.
        boolean authorized = isRoleAuthorized(RULED_METHODS, method, requestUri, grantedRoles);
        Tracer.mark(String.format("RestAPI.%s[%s].end", requestUri, method));
        Tracer.mark("verifyRoleAuthorization.end");
        if (authorized) {
            return true;
        }

        LOG.error(String.format("Forbidden-%s-%s",
                request.getAttribute(ATTR_NAME_USERNAME), grantedRoles));

        // A denial always ends in this exception; false is never returned from here.
        throw new AuthorizationException("The session is expired or no permission to proceed this request.", 1);
    }

    /**
     * Lets a form send other methods through GET: GET with _method=delete is treated as "DELETE".
     * An override on any method other than GET is ignored.
     */
    public static String getEffectiveMethod(final HttpServletRequest request) {
        final String method = request.getMethod();
        final String methodOverride = request.getParameter("_method");

        if (HttpAction.GET.getValue().equals(method) && null != methodOverride) {
            return methodOverride.toUpperCase();
        }
        return method;
    }

    /**
     * Finds the first rule whose pattern matches "METHOD:requestUri" and checks
     * whether any of the granted roles is among the roles of that rule.
     */
    public static boolean isRoleAuthorized(List<Entry<Pattern, Set<String>>> ruleMethods,
                                           String method, String requestUri, Collection<String> grantedRoles) {
        // Rules are keyed like "(GET|POST):/api/users/[^/]+", so the request is shaped the same
        // way, for example "GET:/api/users/5".
        String methodPath = String.format("%s:%s", method, requestUri);
        LOG.debug("method:requestUri = {}, Granted Roles: {}", methodPath, grantedRoles);
        Matcher matcher = null;

        for (Entry<Pattern, Set<String>> entry : ruleMethods) {
            matcher = entry.getKey().matcher(methodPath);

            // find() is not anchored, so a rule can match part of the path; the checks below
            // narrow that down.
            boolean matches = matcher.find();
            if (matches) {
                // Turns the wildcard class back into "*", so a rule's last segment that was a
                // variable ends in "*+".
                String regularText = entry.getKey().toString().replaceAll("\\[\\^\\/\\]", "*");

                String[] arrayKeys = regularText.split("/");
                String lastText = arrayKeys[arrayKeys.length - 1];

                // A rule ending in "/" takes "/" as its last segment, since split drops the
                // trailing empty piece.
                if (regularText.endsWith("/")) {
                    lastText = "/";
                }
                int methodPathLenght = methodPath.split("/").length;

                // For rule "(GET):/api/users" and request "GET:/api/users2", find() matches, but
                // both split into 3 pieces, the last piece "users" is neither a wildcard nor
                // "api", and the path does not end in "users", so the rule is rejected. A longer
                // request path, a wildcard last segment or an exact ending keeps the match.
                boolean lastPathMatch = methodPathLenght > arrayKeys.length
                        || regularText.endsWith("*+") || lastText.endsWith("api")
                        || methodPath.endsWith(lastText);
                matches = matches && lastPathMatch;

                LOG.debug(String.format("%s - %s, check lastText the same: %s , methoPath is bigger %s ",
                        regularText, methodPath, methodPath.endsWith(lastText), methodPathLenght > arrayKeys.length));
            }

            LOG.debug("- {} for {}", matches, entry.getKey());
            if (!matches) {
                continue;
            }

            Set<String> authorizedRoles = entry.getValue();
            LOG.debug("-   Authorized Roles: {}", authorizedRoles);
            // Passes when the caller holds at least one role that the rule names.
            if (!Collections.disjoint(grantedRoles, authorizedRoles)) {
                return true;
            }

            // The first matching rule decides; later rules that also match are never tried, even
            // if they would grant access.
            break;
        }

        return false;
    }

    /**
     * The url had been added in  WhiteListed URI (from internal WhiteListed URL and user defined)
     * and then has been checked if exist then it will pass
     *
     * @param requestURI requestURI of {@link String}
     * @param method     of {@link String}
     * @param map        of {@link Map<String, Collection<String>>}
     * @return boolean
     */
    public boolean isUrlWhitelistedMethod(String requestURI, String method, Map<String, Collection<String>> map) {
        boolean returnValue = false;

        // An exact URI key is tried first and succeeds only if it lists the method.
        if (map.containsKey(requestURI)) {
            returnValue = map.get(requestURI).contains(method);
            LOG.debug("value {} {} whitelisted URI {} {}", map.get(requestURI), returnValue, method, requestURI);
            if (returnValue) {
                return returnValue;
            }
        }

        for (Entry<String, Collection<String>> entry : map.entrySet()) {
            String key = entry.getKey();
            Pattern p = Pattern.compile(key.replaceAll("\\*", "\\[^/]+"));
            Matcher matcher = p.matcher(requestURI);

            // lookingAt only needs a match at the start, so a wildcard key also covers deeper
            // paths such as "/api/_admin/a/b". A key without "*" counts only when it equals the
            // URI, which the exact lookup above has already handled.
            if (matcher.lookingAt() && (key.contains("*") || key.equals(requestURI)))
            {
                returnValue = entry.getValue().contains(method);
                LOG.debug("entry value {} {} whitelisted URI {} {}", entry.getValue(), returnValue, method, entry.getKey());
                if (returnValue) {
                    return returnValue;
                }
            }
        }
        return returnValue;
    }

    /**
     * Checks the internal whitelist first, then the user defined one.
     *
     * @param requestURI of {@link String}
     * @param method     of {@link String}
     * @return of {@link boolean}
     */
    public boolean isWhitelistedMethod(String requestURI, String method) {

        // The internal list is checked first; the user-defined list is consulted only if it does
        // not allow the pair.
        boolean returnValue = isUrlWhitelistedMethod(requestURI, method, INTERNAL_WHITELISTED_METHODS);
        if (!returnValue) {
            returnValue = isUrlWhitelistedMethod(requestURI, method, WHITELISTED_METHODS);
        }

        LOG.debug(String.format("==isWhitelistedMethod  %s - %s - return %s ==",
                method, requestURI, returnValue));
        return returnValue;
    }

    @Deprecated
    public void setAuthorizationConfigPolicy(AuthorizationConfigPolicy configPolicy) {
        // Annotation rules come first and the policy's rules are appended after them; both are
        // compiled into RULED_METHODS.
        Collection<Entry<String, Collection<String>>> result = new ArrayList<Entry<String, Collection<String>>>(annotationBasedUris());
        result.addAll(configPolicy.getAuthorizationUris());
        setListedUriMethods(result, RULED_METHODS);
    }

    public void setDefaultAuthorization(HttpAction httpAction, String uri, String... rolesAuthorization) {
        // Adds one rule for the given action, URI and roles on top of the annotation rules, then
        // rebuilds RULED_METHODS.
        Collection<Entry<String, Collection<String>>> result = new ArrayList<Entry<String, Collection<String>>>(annotationBasedUris());
        result.addAll(AuthorizationConfigPolicy.AUTHORIZATION_URI_BUILDER.with(httpAction, uri, rolesAuthorization).build());
        setListedUriMethods(result, RULED_METHODS);
    }

    /**
     * This method allow you to define WhiteListed Method by reading from Annotation {@link Authorization}
     * {@link org.springframework.stereotype.Controller}
     * {@link org.springframework.web.bind.annotation.RequestMapping}
     *
     * @return {@link Collection<Entry<String, Collection<String>>>}
     */
    private Collection<Entry<String, Collection<String>>> annotationBasedUris() {
        LOG.info("===============Process annotationBasedUris=============");
        Tracer.mark("scan-annotationBasedUris:start");
        // Without a bean factory no controller is scanned and only rules from other sources
        // remain.
        if (listableBeanFactory == null) {
            LOG.info("listableBeanFactory is empty");
            return Collections.emptyList();
        }
        // Only beans annotated with Controller are scanned.
        Map<String, Object> controllers = listableBeanFactory.getBeansWithAnnotation(Controller.class);
        //Sort descending
        Map<String, Entry<String, Collection<String>>> resultMap
                = new TreeMap<String, Entry<String, Collection<String>>>(Collections.reverseOrder());

        for (Entry<String, Object> controllerEntity : controllers.entrySet()) {
            LOG.debug("===Controller Entity===={}", controllerEntity);
            Class<?> controllerClass = controllerEntity.getValue().getClass();

            // A controller without a class-level RequestMapping has no root path, so none of its
            // methods are turned into rules.
            if (!controllerClass.isAnnotationPresent(RequestMapping.class)) {
                continue;
            }

            String[] rootUrls = controllerClass.getAnnotation(RequestMapping.class).value();
            Method[] methods = controllerClass.getMethods();
            LOG.debug("rootUrls {}", rootUrls);

            TreeSet<String> classAuthorizationRoles = null;
            // A class-level Authorization yields one rule covering all methods on each root path.
            if (controllerClass.isAnnotationPresent(Authorization.class)) {
                String[] clssUserRoles = controllerClass.getAnnotation(Authorization.class).userRoles();
                classAuthorizationRoles = new TreeSet<String>(Arrays.asList(clssUserRoles));
                LOG.debug(String.format("Class %s contains Authoriation %s", controllerEntity, clssUserRoles));
                buildRestPathAndRoles(classAuthorizationRoles, rootUrls, null, null, resultMap);
            }

            // Iterate all methods inside controller
            for (Method m : methods) {
                TreeSet<String> roles = null;
                LOG.debug("===Method {}===", m);

                // Only methods that have both RequestMapping and Authorization produce rules; the
                // others are left to class-level rules.
                if (!m.isAnnotationPresent(RequestMapping.class)) {
                    continue;
                }

                if (m.isAnnotationPresent(Authorization.class)) {
                    String[] userRoles = m.getAnnotation(Authorization.class).userRoles();
                    LOG.debug("===userRoles {}", userRoles);
                    roles = new TreeSet<String>(Arrays.asList(userRoles));
                }

                if (roles == null) {
                    continue;
                }

                LOG.debug("===userRoles {}===", roles);
                String[] methodUrls = m.getAnnotation(RequestMapping.class).value();
                RequestMethod[] requestMethods = m.getAnnotation(RequestMapping.class).method();
                LOG.debug("===methodUrls {} ,requestMethods {} ===", methodUrls, requestMethods);
                // Produces one rule per root path, method path and HTTP method combination.
                buildRestPathAndRoles(roles, rootUrls, methodUrls, requestMethods, resultMap);
            }
        }

        Tracer.markAndOutput("scan-annotationBasedUris:stop");
        // The values keep the descending key order of resultMap.
        return resultMap.values();
    }

    /**
     * Builds the path patterns with their roles from {@link Authorization} annotations
     * and whitelists the paths granted to ROLE_ANONYMOUS
     */
    private void buildRestPathAndRoles(TreeSet<String> roles, String[] rootUrls,
                                       String[] methodUrls, RequestMethod[] requestMethods,
                                       Map<String, Entry<String, Collection<String>>> resultMap) {
        String httpMethod;
        String methodAction;
        String uri;
        // A mapping that declares no method serves them all.
        if (requestMethods != null && requestMethods.length == 0) {
            // Only an empty array from a method mapping is widened to these six methods; null
            // marks the class-level call handled below.
            requestMethods = new RequestMethod[] {RequestMethod.DELETE, RequestMethod.OPTIONS, RequestMethod.PATCH,
                    RequestMethod.GET, RequestMethod.POST, RequestMethod.PUT};
        }

        for (String rootUrl : rootUrls) {

            // Class-level call: no method paths or HTTP methods are given, so the rule uses
            // HttpAction.ALL.
            if (methodUrls == null && requestMethods == null) {
                uri = replaceVarByStar(String.format("%s/%s", rootContextApi, rootUrl));
                // Joining "/api", "/" and a root such as "/users" can double slashes;
                // "/api//users" collapses to "/api/users".
                uri = uri.replaceAll("////", "/");
                uri = uri.replaceAll("///", "/");
                uri = uri.replaceAll("//", "/");
                // The method part is wrapped in parentheses, the form isRoleAuthorized expects,
                // for example "(GET|POST):/api/users".
                String pathRegex = String.format("(%s):%s", HttpAction.ALL.getValue(), uri);
                LOG.debug(String.format("uri : %s, pathRegex : %s, roles %s", uri, pathRegex, roles));
                // An anonymous class role whitelists every path under the root, split from ALL on
                // "|" into single method names.
                if (roles.contains("ROLE_ANONYMOUS")) {
                    httpMethod = HttpAction.ALL.getValue();
                    WHITELISTED_METHODS.put(uri + "/*", Arrays.asList(httpMethod.split("\\|")));
                }
                resultMap.put(pathRegex, new AbstractMap.SimpleImmutableEntry<String, Collection<String>>(pathRegex, roles));
            } else {

                // A method mapping with no path values yields no rules, because this loop never
                // runs.
                for (String methodUrl : methodUrls) {
                    uri = null;
                    methodAction = "";
                    Collection<String> httpMethodsList = new ArrayList<String>();

                    for (RequestMethod method : requestMethods) {
                        HttpAction httpAction = HttpAction.from(method);
                        methodAction = httpAction.getValue();
                        httpMethodsList.add(methodAction);
                        LOG.debug(String.format("===rootUrl %s, methodUrl %s, method %s ===", rootUrl, methodUrl,
                                methodAction));

                        // The path is the same for every HTTP method; only the method part of the
                        // pattern changes.
                        uri = replaceVarByStar(String.format("%s/%s/%s", rootContextApi, rootUrl, methodUrl));
                        uri = uri.replaceAll("////", "/");
                        uri = uri.replaceAll("///", "/");
                        uri = uri.replaceAll("//", "/");
                        String pathRegex = String.format("(%s):%s", methodAction, uri);
                        LOG.debug(String.format("uri : %s, pathRegex : %s, roles %s", uri, pathRegex, roles));
                        resultMap.put(pathRegex,
                                new AbstractMap.SimpleImmutableEntry<String, Collection<String>>(pathRegex, roles));
                    }

                    // Whitelists the method's path for all of its HTTP methods collected above
                    // when ROLE_ANONYMOUS is among its roles.
                    if (roles.contains("ROLE_ANONYMOUS")) {
                        LOG.debug("whitelist -- {}", httpMethodsList);
                        WHITELISTED_METHODS.put(uri, httpMethodsList);
                    }

                }
            }
        }
    }

    /**
     * Replaces path variables such as {id} in the uri with *
     */
    private static String replaceVarByStar(String uri) {
        return uri.replaceAll("(?<=)\\{[a-zA-Z0-9_:.+]+}", "*");
    }

    public void setWhitelistedUrls(Map<String, Collection<String>> whitelistedUrls) {
        // Merges into the shared static map; entries with the same URI are replaced and the rest
        // are kept.
        WHITELISTED_METHODS.putAll(whitelistedUrls);
    }

    private static void setListedUriMethods(Collection<Entry<String, Collection<String>>> uris,
                                            List<Entry<Pattern, Set<String>>> listedUris) {
        LOG.debug("**********whitelist block***********");

        LOG.debug("************internal whitelist block**********");

        for (Entry<String, Collection<String>> entry : INTERNAL_WHITELISTED_METHODS.entrySet()) {
            LOG.debug("key {}, value {}", entry.getKey(), entry.getValue());
        }
        LOG.debug("************user define whitelist block**********");

        for (Entry<String, Collection<String>> entry : WHITELISTED_METHODS.entrySet()) {
            LOG.debug("key {}, value {}", entry.getKey(), entry.getValue());
        }

        // The rules are rebuilt from scratch out of
        // AuthorizationConfigPolicy.oauth2UserRuledMethods after uris are added to it, so entries
        // already held there are compiled as well.
        listedUris.clear();
        AuthorizationConfigPolicy.oauth2UserRuledMethods.addAll(uris);
        Entry<Pattern, Set<String>> rule;

        for (Entry<String, Collection<String>> entry : AuthorizationConfigPolicy.oauth2UserRuledMethods) {
            String key = entry.getKey();
            LOG.debug("**********key : {}, value {}", key, entry.getValue().toArray());

            // Each "*" becomes "[^/]+" in the compiled pattern, and the roles are copied into a
            // set that keeps their order.
            rule = new AbstractMap.SimpleImmutableEntry<Pattern, Set<String>>
                    (Pattern.compile(key.replaceAll("\\*", "\\[^/]+")),
                            new LinkedHashSet<String>(entry.getValue()));

            listedUris.add(rule);
        }
    }

    public void setUserPasswordValidator(UserPasswordValidator validator) {
        // Delegates to the injected service, so userSecurityService must be set before this is
        // called.
        userSecurityService.setUserPasswordValidator(validator);
    }

    /**
     * Delegates both values to the injected service, which must already be set.
     */
    public void setFromEmailAndName(String fromEmail, String fromName) {
        userSecurityService.setFromEmail(fromEmail);
        userSecurityService.setFromName(fromName);
    }

    public void setUserSecurityService(UserSecurityService userSecurityService) {
        this.userSecurityService = userSecurityService;
    }

    public void setListableBeanFactory(ListableBeanFactory listableBeanFactory) {
        this.listableBeanFactory = listableBeanFactory;
    }

    /**
     * Static, so the header setting applies to every instance.
     */
    public static void setCookieSecure(final boolean cookieSecure) {
        SecurityModule.cookieSecure = cookieSecure;
    }

    public static boolean isCookieSecure() {
        return cookieSecure;
    }

    /**
     * Returns null outside a request, after afterCompletion, or for an anonymous whitelisted
     * request.
     */
    public static Session getCurrentSession() {
        return CURRENTSESSION.get();
    }

    /**
     * Must be called before the rules are built, because buildRestPathAndRoles reads this prefix
     * while scanning.
     */
    public void setRootContextApi(String rootContextRestApi) {
        this.rootContextApi = rootContextRestApi;
    }

    public void setEnableTokenInfoLog(Boolean enableTokenInfoLog) {
        this.enableTokenInfoLog = enableTokenInfoLog;
    }
}
