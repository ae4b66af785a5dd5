/*
 * Supplies extra deep-link parameters for password reset and account activation. Both methods here
 * return null.
 */
package com.telnevio.security.service;

import java.util.Map;

public class DeepLinkManager {

	public Map<String, String> getExtraParamsForDeepLinkResetPassword(String to, String token, Long appType) {
		return null;
	}

	public Map<String, String> getExtraParamsForDeepLinkAcitiveAccount(String token, Long appType) {
		return null;
	}
	
}
