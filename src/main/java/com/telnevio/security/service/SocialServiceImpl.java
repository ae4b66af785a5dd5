/*
 * Checks a social access token with its provider and maps the returned user data into a
 * SocialUserProfile. Facebook and Google are handled here, through Spring Social templates built
 * for each call from the token. Any other provider id goes to the CustomSocialService if one has
 * been set; otherwise an AuthenticationException is thrown. The custom service is the only state
 * the class keeps.
 */
package com.telnevio.security.service;

import com.telnevio.common.AuthenticationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.social.facebook.api.User;
import org.springframework.social.facebook.api.impl.FacebookTemplate;
import org.springframework.social.facebook.api.legacy.impl.FacebookUserTemplate;
import org.springframework.social.google.api.impl.GoogleTemplate;
import org.springframework.social.google.api.legacyprofile.impl.LegacyGoogleProfile;
import org.springframework.social.google.api.legacyprofile.impl.SocialUserProfile;
import org.springframework.social.google.api.legacyprofile.impl.UserTemplate;
import org.springframework.stereotype.Service;

@Service
public final class SocialServiceImpl implements SocialService {
	private static final Logger LOG = LoggerFactory.getLogger(SocialServiceImpl.class);
	
	private static final String PROVIDER_ID_FACEBOOK = "facebook";
	private static final String PROVIDER_ID_GOOGLE = "google";
	
	/**
	 * Null until set. While it is null, only the facebook and google ids can succeed.
	 */
	private CustomSocialService customSocialService;
	
	@Override
	public SocialUserProfile getSocialProvider(String accessToken, String providerId, String appName) {
		LOG.debug("verify AccessToken from provider : {}",providerId);
		SocialUserProfile socialUserProfile= new SocialUserProfile();
		// Provider ids match exactly and by case, so "Facebook" or a null id skips both built-in
		// branches.
		if(PROVIDER_ID_FACEBOOK.equals(providerId)){
			FacebookTemplate template = new FacebookTemplate(accessToken);
			// Pins the Graph API version used for the profile call below.
			template.setApiVersion("4.0");
			if(template.isAuthorized()){
				// Reuses the template's RestTemplate so that the profile request goes out with the
				// same access token.
				FacebookUserTemplate userOps = new FacebookUserTemplate(template, template.getRestTemplate());
				User profile = userOps.getUserProfile();
				LOG.debug(String.format("verified access_token : name [%s] userId : [%s] ", profile.getName(), profile.getId()));
				socialUserProfile.setFirstName(profile.getFirstName());
				socialUserProfile.setLastName(profile.getLastName());
				// Copied as is, null included. Nothing here requires an email.
				socialUserProfile.setEmail(profile.getEmail());
				socialUserProfile.setUserId(profile.getId());
				// socialType records which branch ran, using the same lowercase id that selected
				// it.
				socialUserProfile.setSocialType(PROVIDER_ID_FACEBOOK);
				return socialUserProfile;
			}else{
				throw new AuthenticationException("access_token is not authorized");
			}
		}else if(PROVIDER_ID_GOOGLE.equals(providerId)){
			GoogleTemplate template = new GoogleTemplate(accessToken);
			if(template.isAuthorized()){
				LOG.debug("Authorized : {}", template.isAuthorized());
				// isAuthorized() is true on this path, so the UserTemplate is always built as
				// authorized.
				UserTemplate userTemplate = new UserTemplate(template.getRestTemplate(), template.isAuthorized());
				LegacyGoogleProfile profile = userTemplate.getUserProfile();
				LOG.debug(String.format("verified access_token !   : name [%s] userId : [%s] ", profile.getName(), profile.getId()));
				socialUserProfile.setFirstName(profile.getFirstName());
				socialUserProfile.setLastName(profile.getLastName());
				socialUserProfile.setEmail(profile.getEmail());
				socialUserProfile.setUserId(profile.getId());
				socialUserProfile.setSocialType(PROVIDER_ID_GOOGLE);
				return socialUserProfile;
			}else{
				throw new AuthenticationException("access_token is not authorized");
			}
		}else if (customSocialService != null) {
			LOG.info("custom social service provider [{}]", providerId);
			// The result comes back unchecked: whatever the custom service returns, null included,
			// goes to the caller, and its exceptions propagate.
			return customSocialService.getSocialProvider(accessToken, providerId, appName);
		}else{
			// The message includes the raw id, for example "No registered provider twitter", or
			// ending in "null" when providerId is null.
			throw new AuthenticationException("No registered provider "+providerId);
		}
	}
	
	@Override
	public void setCustomSocialService(CustomSocialService customSocialService) {
		this.customSocialService = customSocialService;
	}
}
