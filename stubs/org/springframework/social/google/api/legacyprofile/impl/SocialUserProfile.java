// Stand-in: a class that no served library holds, written for this module (README, "Stand-ins").
package org.springframework.social.google.api.legacyprofile.impl;

/**
 * Stand-in for the provider-neutral profile that SocialService and CustomSocialService return,
 * which no served spring-social jar holds.
 */
public class SocialUserProfile {

    private String firstName;
    private String lastName;
    private String email;
    private String userId;
    private String socialType;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSocialType() {
        return socialType;
    }

    public void setSocialType(String socialType) {
        this.socialType = socialType;
    }

}
