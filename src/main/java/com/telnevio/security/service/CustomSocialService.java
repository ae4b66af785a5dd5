/*
 * Pluggable resolver that turns an access token for another provider into a SocialUserProfile.
 */
package com.telnevio.security.service;

import org.springframework.social.google.api.legacyprofile.impl.SocialUserProfile;

public interface CustomSocialService {

	SocialUserProfile getSocialProvider(String accessToken, String providerId,String appName);

}
