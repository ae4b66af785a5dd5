/*
 * Resolves a social access token and provider id into a SocialUserProfile, with a settable
 * fallback for other providers.
 */
package com.telnevio.security.service;

import org.springframework.social.google.api.legacyprofile.impl.SocialUserProfile;

public interface SocialService {

	SocialUserProfile getSocialProvider(String accessToken, String providerId, String appName);

	void setCustomSocialService(CustomSocialService customService);

}
