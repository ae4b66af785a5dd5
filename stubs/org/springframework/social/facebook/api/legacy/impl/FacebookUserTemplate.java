// Stand-in: a class that no served library holds, written for this module (README, "Stand-ins").
package org.springframework.social.facebook.api.legacy.impl;

import org.springframework.social.facebook.api.GraphApi;
import org.springframework.social.facebook.api.User;
import org.springframework.web.client.RestTemplate;

/**
 * Stand-in for the user operations SocialServiceImpl imports, which the served spring-social-facebook
 * lacks: it fetches the caller's own profile through the Graph API.
 */
public class FacebookUserTemplate {

    private final GraphApi graphApi;

    public FacebookUserTemplate(GraphApi graphApi, RestTemplate restTemplate) {
        this.graphApi = graphApi;
    }

    public User getUserProfile() {
        return graphApi.fetchObject("me", User.class, "id", "name", "first_name", "last_name", "email");
    }

}
