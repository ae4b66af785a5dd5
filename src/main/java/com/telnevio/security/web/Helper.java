package com.telnevio.security.web;

import com.telnevio.security.domain.Session;
import com.telnevio.security.interceptor.SecurityModule;

import java.util.Locale;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The helper class provides some convenience methods.
 */
public final class Helper {
    /**
     * Name shared by the cookie and the request parameter that may carry the token.
     */
    public static final String PARAM_ACCESS_TOKEN = "access_token";
    /**
     * Compared against the upper-cased header, so "Bearer x" and "bearer x" both match; the
     * trailing space is part of the prefix length of 7 removed from the header.
     */
    public static final String BEARER = "BEARER ";
    private static final Logger LOG = LoggerFactory.getLogger(Helper.class);


    /**
     * Hide public constructor.
     */
    private Helper() {
    }

    /**
     * Get accessToken from Header Authorization if any
     *
     * @param request the HTTP request
     * @return accessToken
     */
    public static String getAuthorizationHeader(HttpServletRequest request) {


        if (request == null) {
            return null;
        }

        final String authHeader = request.getHeader("Authorization");
        LOG.debug(String.format("get Header Authorization present : %s", authHeader != null));
        // Locale.ENGLISH keeps upper-casing independent of the default locale, so matching does
        // not vary with the server language.
        if ((authHeader != null) && authHeader.toUpperCase(Locale.ENGLISH).startsWith(BEARER)) {
            return authHeader.substring(BEARER.length());
        }

        return null;
    }

    /**
     * Get access Token value from the Authorization header if any, else from cookies, else from parameters.
     *
     * @param request the HTTP request
     * @return The access Token value
     */
    public static String getAccessTokenFromCookieOrParam(HttpServletRequest request) {
        String value = null;
        if (request != null) {
            value = Helper.getAuthorizationHeader(request);
            // A header token wins; an empty one falls through to cookies.
            if (StringUtils.isNotEmpty(value)) {
                LOG.debug(String.format("AccessToken found : %s ", true));
                return value;
            }

            LOG.debug(String.format("get %s  from cookie:", PARAM_ACCESS_TOKEN));
            Cookie[] cookies = request.getCookies();
            if (null != cookies) {

                for (Cookie cookie : cookies) {
                    // The first cookie with the matching name is used.
                    if (PARAM_ACCESS_TOKEN.equals(cookie.getName())) {
                        value = cookie.getValue();
                        break;
                    }
                }
            }
            // The request parameter is only consulted when no cookie matched.
            if (null == value) {
                LOG.debug(String.format("get request param %s ", PARAM_ACCESS_TOKEN));
                value = request.getParameter(PARAM_ACCESS_TOKEN);
            }
        }
        LOG.debug(String.format("AccessToken found : %s ", value != null));
        return value;
    }

    /**
     * Get Current userId From request.
     *
     * @param request The HTTP request
     * @return The current user id stored in the request, or -1 if it can't be parsed
     */
    public static Long getCurrentUserId(HttpServletRequest request) {

        // Null request gives null, while an unparsable or missing attribute gives -1, so callers
        // can tell "no request" from "no user".
        if (null != request) {
            String userId = (String) request.getAttribute("com.telnevio.security.username");
            try {
                return Long.parseLong(userId);
            } catch (Exception e) {
                LOG.error(e.getMessage());
                return -1L;
            }
        }
        return null;
    }


    /**
     * Method extracts the remote IP address from the HTTP request.
     *
     * @param req the HTTP request
     * @return the remote address as a string
     */
    public static String getRemoteAddress(HttpServletRequest req) {
        // The header is returned as sent, which may list several comma-separated addresses.
        String ipAddress = req.getHeader("X-FORWARDED-FOR");
        if (ipAddress == null) {
            ipAddress = req.getRemoteAddr();
        }
        return ipAddress;
    }


    public static HttpServletRequest getCurrentRequest() {
        RequestAttributes requestObj = RequestContextHolder.getRequestAttributes();
        // Returns null outside a request-bound thread.
        return null == requestObj ? null : ((ServletRequestAttributes) requestObj).getRequest();
    }

    /**
     * Get the current userId from the current request.
     *
     * @return the current userId
     */
    public static Long getCurrentUserId() {
        return getCurrentUserId(getCurrentRequest());
    }

    /**
     * Get the locale of the current session
     *
     * @return the Locale of the current session.
     */
    public static Locale getCurrentLocale() {
        Session session = SecurityModule.getCurrentSession();

        // Without a session it falls back to the request locale; getCurrentRequest returning null
        // there throws NullPointerException.
        return (session != null) ? session.getLanguage() : Helper.getCurrentRequest().getLocale();
    }
}
