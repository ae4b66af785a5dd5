/*
 * Checks the pieces the security jobs build on, mostly without Spring: the local cache's size
 * limit and expiry, the patterns built from HTTP actions, role checks against an ordered rule
 * list, whitelist matching, and where a request's access token is read from. One test starts a
 * full context with an extra controller to check that an anonymous mapping without a method is
 * open to any method.
 */
package com.telnevio.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.telnevio.common.BusinessException;
import com.telnevio.security.annotation.Authorization;
import com.telnevio.security.config.UserServiceNoneGaeConfig;
import com.telnevio.security.cache.LocalCacheServiceImpl;
import com.telnevio.security.interceptor.AuthorizationUriBuilder;
import com.telnevio.security.interceptor.HttpAction;
import com.telnevio.security.interceptor.SecurityModule;
import com.telnevio.security.service.UserSecurityService;
import com.telnevio.security.web.Helper;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * The rules the security jobs rest on.
 */
public class SecurityPartsTest {

    @Test
    public void localCacheEvictsAtMaxSizeAndPutsOnlyNewKeys() {
        // A cache holding at most two entries.
        LocalCacheServiceImpl cache = new LocalCacheServiceImpl(2);
        cache.clearAll();
        cache.put("a", 1L);
        cache.put("b", 2L);
        cache.put("c", 3L);
        // After a third put only two of the three keys are left, and "c", the newest, is among
        // them.
        assertEquals(2, cache.getAll(Arrays.<Object>asList("a", "b", "c")).size());
        assertTrue(cache.contains("c"));

        // putIfNotExist answers true when it stores a value and false when the key is already
        // there, leaving the value at 1.
        assertTrue(cache.putIfNotExist("d", 1L, Long.MAX_VALUE));
        assertFalse(cache.putIfNotExist("d", 5L, Long.MAX_VALUE));
        // Incrementing the stored 1 by 2 answers 3.
        assertEquals(Long.valueOf(3), cache.increament("d", 2));
        assertEquals(3L, cache.get("d"));
        // Incrementing a key that is not there answers 0.
        assertEquals(Long.valueOf(0), cache.increament("missing", 2));
        // The third argument is taken here as an expiry time that has already passed, so the entry
        // is treated as absent and putIfNotExist succeeds.
        cache.put("e", 4L, System.currentTimeMillis() - 1);
        assertTrue(cache.putIfNotExist("e", 1L, Long.MAX_VALUE));
        assertFalse(cache.delete(null));
        cache.clearAll();
    }

    @Test
    public void uriBuilderAndHttpActionsMakeTheRulePatterns() {
        // An action and a path become "(METHODS):path"; GET_POST gives "(GET|POST):/api/x".
        assertEquals("(GET|POST):/api/x", AuthorizationUriBuilder.buildPathRegularExpression(HttpAction.GET_POST, "/api/x"));
        assertEquals("DELETE|OPTIONS|PATCH|GET|POST|PUT", HttpAction.ALL.getValue());
        assertEquals("DELETE|GET|POST|PUT", HttpAction.GET_POST_PUT_DELETE.getValue());
        // A null action is refused with BusinessException code 1000.
        assertEquals(1000, assertThrows(BusinessException.class,
                () -> AuthorizationUriBuilder.buildPathRegularExpression(null, "/api/x")).getCode());
        assertEquals(HttpAction.PATCH, HttpAction.from(RequestMethod.PATCH));
        // TRACE has no HttpAction.
        assertThrows(IllegalStateException.class, () -> HttpAction.from(RequestMethod.TRACE));

        // Three role names are given, "role_user", "ROLE_USER" and "ROLE_ADMIN".
        Collection<Entry<String, Collection<String>>> rules = new AuthorizationUriBuilder()
                .with(HttpAction.GET, "/api/a", "role_user", "ROLE_USER", "ROLE_ADMIN").build();
        // They come back as two names, sorted; the lowercase "role_user" is not kept as an entry
        // of its own.
        assertEquals(Arrays.asList("ROLE_ADMIN", "ROLE_USER"), rules.iterator().next().getValue().stream().toList());
    }

    /**
     * Builds one rule: a compiled pattern and its roles, kept in the order given.
     */
    private static Entry<Pattern, Set<String>> rule(String regex, String... roles) {
        return new AbstractMap.SimpleImmutableEntry<Pattern, Set<String>>(Pattern.compile(regex),
                new LinkedHashSet<String>(Arrays.asList(roles)));
    }

    @Test
    public void theFirstMatchingRuleDecidesTheRoles() {
        // The narrower item rule comes first, so it decides for "/api/items/7" before the broader
        // list rule is checked.
        List<Entry<Pattern, Set<String>>> rules = Arrays.asList(
                rule("(GET):/api/items/[^/]+", "ROLE_USER"), rule("(GET|POST):/api/items", "ROLE_ADMIN"));
        List<String> user = Collections.singletonList("ROLE_USER");
        List<String> admin = Collections.singletonList("ROLE_ADMIN");
        assertTrue(SecurityModule.isRoleAuthorized(rules, "GET", "/api/items/7", user));
        // ROLE_ADMIN is refused on the item path because only the first matching rule counts.
        assertFalse(SecurityModule.isRoleAuthorized(rules, "GET", "/api/items/7", admin));
        assertTrue(SecurityModule.isRoleAuthorized(rules, "POST", "/api/items", admin));
        assertFalse(SecurityModule.isRoleAuthorized(rules, "POST", "/api/items", user));
        // DELETE matches no rule, so even an admin is refused.
        assertFalse(SecurityModule.isRoleAuthorized(rules, "DELETE", "/api/items/7", admin));
    }

    @Test
    public void whitelistMatchesExactUrisAndStarSegments() {
        Map<String, Collection<String>> whitelist = new HashMap<String, Collection<String>>();
        whitelist.put("/api/open/*", Arrays.asList("GET"));
        whitelist.put("/api/token", Arrays.asList("POST"));
        SecurityModule module = new SecurityModule();
        // A "*" segment matches "/api/open/x", but only for the methods listed for it.
        assertTrue(module.isUrlWhitelistedMethod("/api/open/x", "GET", whitelist));
        assertFalse(module.isUrlWhitelistedMethod("/api/open/x", "POST", whitelist));
        assertTrue(module.isUrlWhitelistedMethod("/api/token", "POST", whitelist));
        // An exact entry does not cover a longer path below it.
        assertFalse(module.isUrlWhitelistedMethod("/api/token/refresh", "POST", whitelist));
        // This check uses the module's own whitelist, which lets GET through on the token path.
        assertTrue(module.isWhitelistedMethod("/api/oauth2/token", "GET"));
    }

    /**
     * A mapping that names no HTTP method and allows anonymous callers.
     */
    @RestController
    @RequestMapping("probe")
    public static class ProbeController {
        @RequestMapping("open")
        @Authorization(userRoles = "ROLE_ANONYMOUS")
        public String open() {
            return "open";
        }
    }

    @Configuration
    @Import(UserServiceNoneGaeConfig.class)
    public static class ProbeHost {
        @Bean
        public ProbeController probeController() {
            return new ProbeController();
        }
    }

    @Test
    public void anAnonymousMappingWithNoMethodIsOpenToEveryMethod() throws Exception {
        WebTestSupport web = new WebTestSupport(ProbeHost.class,
                WebTestSupport.h2("probe", "MySQL", "security-schema-mysql.sql"));
        try {
            // A POST with no token is answered with 200, even though WebTestSupport sets
            // ROLE_ADMIN for all of /api.
            assertEquals(200, web.mvc.perform(WebTestSupport.post("/probe/open")).andReturn().getResponse().getStatus());
        } finally {
            web.context.close();
        }
    }

    @Test
    public void theTokenIsTakenFromTheHeaderThenTheCookieThenTheParameter() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setParameter(Helper.PARAM_ACCESS_TOKEN, "param");
        assertEquals("param", Helper.getAccessTokenFromCookieOrParam(request));
        request.setCookies(new Cookie("other", "x"), new Cookie(Helper.PARAM_ACCESS_TOKEN, "cookie"));
        // Only the cookie named PARAM_ACCESS_TOKEN is read; the other cookie is ignored.
        assertEquals("cookie", Helper.getAccessTokenFromCookieOrParam(request));
        // The "bearer" scheme is accepted in lowercase.
        request.addHeader("Authorization", "bearer header");
        assertEquals("header", Helper.getAccessTokenFromCookieOrParam(request));
        // A request with no Authorization header gives null.
        assertNull(Helper.getAuthorizationHeader(new MockHttpServletRequest()));
    }
}
