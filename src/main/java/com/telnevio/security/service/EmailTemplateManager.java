package com.telnevio.security.service;

/**
 * Passes reset-confirm and activation-confirm bodies back unchanged. The lang argument is not
 * used.
 */
public class EmailTemplateManager {

	public String updateResetConfirmPasswordContent(String content, String lang) {
		return content;
	}

	public String updateActivateAccountConfirmationContent(String content, String lang) {
		return content;
	}

}
