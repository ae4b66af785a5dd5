// Stand-in: a class that no served library holds, written for this module (README, "Stand-ins").
package org.springframework.social.google.api.legacyprofile.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Stand-in for the Google user-info profile SocialServiceImpl reads: the fields of the user-info
 * answer that it uses.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LegacyGoogleProfile {

    @JsonProperty("id")
    private String id;

    @JsonProperty("name")
    private String name;

    @JsonProperty("given_name")
    private String firstName;

    @JsonProperty("family_name")
    private String lastName;

    @JsonProperty("email")
    private String email;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

}
