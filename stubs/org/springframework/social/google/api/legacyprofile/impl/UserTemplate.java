// Stand-in: a class that no served library holds, written for this module (README, "Stand-ins").
package org.springframework.social.google.api.legacyprofile.impl;

import org.springframework.social.MissingAuthorizationException;
import org.springframework.web.client.RestTemplate;

/**
 * Stand-in for the profile operations SocialServiceImpl imports, which the served
 * spring-social-google lacks: it reads Google's user-info endpoint with the authorized template.
 */
public class UserTemplate {

    static final String USER_INFO_URL = "https://www.googleapis.com/oauth2/v2/userinfo";

    private final RestTemplate restTemplate;
    private final boolean authorized;

    public UserTemplate(RestTemplate restTemplate, boolean authorized) {
        this.restTemplate = restTemplate;
        this.authorized = authorized;
    }

    public LegacyGoogleProfile getUserProfile() {
        if (!authorized) {
            throw new MissingAuthorizationException("google");
        }
        return restTemplate.getForObject(USER_INFO_URL, LegacyGoogleProfile.class);
    }

}
