/*
 * Holds the configuration for the module's account emails. That covers the sender name and
 * address, the EmailManager that sends the mail, title and body templates per language for
 * password reset and account activation, and per-app-type link URLs for each of those two flows.
 * The constructor creates all four maps empty, so a lookup before any add returns null instead of
 * failing. Callers fill the maps either through the add methods or by writing to the maps the
 * getters return, since those getters hand out the live maps and not copies.
 */
package com.telnevio.security.service;

import java.util.HashMap;
import java.util.Map;

public class SecurityModuleEmailTemplate {

	/* Email Manager config */
	private String fromEmail;
	private String fromName;

	/* email deeplinks config */
	private Map<Long, String> deepLinksMap;

	/* key=lang */
	private Map<String, ResetAndConfrimPassword> resetAndConfirmPassword;

	/* key=lang */
	private Map<String, ActivateAccountAndConfirmation> activateAccountAndConfirmation;
	
	/* activeAccountDeepLinksMap */
	private Map<Long, String> activeAccountDeepLinksMap;

	/**
	 * The constructor does not set this, so it stays null until setEmailManager is called.
	 */
	private EmailManager emailManager;
	public SecurityModuleEmailTemplate() {
		this.deepLinksMap = new HashMap<Long, String>();
		this.resetAndConfirmPassword = new HashMap<String, ResetAndConfrimPassword>();
		this.activateAccountAndConfirmation = new HashMap<String, SecurityModuleEmailTemplate.ActivateAccountAndConfirmation>();
		this.activeAccountDeepLinksMap = new HashMap<Long, String>();
	}

	/* getters & setters */
	public String getFromEmail() {
		return fromEmail;
	}

	public void setFromEmail(String fromEmail) {
		this.fromEmail = fromEmail;
	}

	public String getFromName() {
		return fromName;
	}

	public void setFromName(String fromName) {
		this.fromName = fromName;
	}

	/**
	 * Returns the live map. Reading it with an int literal boxes the key to Integer and misses the
	 * Long keys, so use get(1L), not get(1).
	 */
	public Map<Long, String> getDeepLinksMap() {
		return deepLinksMap;
	}

	public String getDeepLink(Long appType) {
		return this.deepLinksMap.get(appType);
	}

	/**
	 * A second add for the same app type replaces the earlier URL.
	 */
	public void addDeepLink(Long appType, String url) {
		this.deepLinksMap.put(appType, url);
	}
	
	/**
	 * Keyed by language string. Adding the same language again replaces that language's whole
	 * template object.
	 */
	public void addResetAndConfirmPassword(String locale, ResetAndConfrimPassword value) {
		this.resetAndConfirmPassword.put(locale, value);
	}
	public ResetAndConfrimPassword getResetAndConfirmPassword(String locale) {
		return this.resetAndConfirmPassword.get(locale);
	}
	
	/**
	 * Reads the activation map, which is separate from the reset map, so a language configured
	 * only for reset returns null here.
	 */
	public ActivateAccountAndConfirmation getActivateAccountAndConfirmation(String local) {
		return this.activateAccountAndConfirmation.get(local);
	}
	
	public void addActivateAccountAndConfirmation(String local ,ActivateAccountAndConfirmation value) {
		this.activateAccountAndConfirmation.put(local, value);
	}
	
	/* protected inner class */
	
	protected static class ResetAndConfrimPassword {
		/**
		 * Holds two title and content pairs per language: the reset pair and the reset-confirm
		 * pair. All four fields start null until set.
		 */
		private String resetPasswordTitle;
		private String resetPasswordContent;
		private String resetConfrimPasswordTitle;
		private String resetConfirmPasswordContent;

		public String getResetPasswordContent() {
			return resetPasswordContent;
		}

		public void setResetPasswordContent(String resetPasswordContent) {
			this.resetPasswordContent = resetPasswordContent;
		}

		public String getResetConfrimPasswordTitle() {
			return resetConfrimPasswordTitle;
		}

		public void setResetConfrimPasswordTitle(String resetConfrimPasswordTitle) {
			this.resetConfrimPasswordTitle = resetConfrimPasswordTitle;
		}

		public String getResetConfirmPasswordContent() {
			return resetConfirmPasswordContent;
		}

		public void setResetConfirmPasswordContent(String resetConfirmPasswordContent) {
			this.resetConfirmPasswordContent = resetConfirmPasswordContent;
		}

		public String getResetPasswordTitle() {
			return resetPasswordTitle;
		}

		public void setResetPasswordTitle(String resetPasswordTitle) {
			this.resetPasswordTitle = resetPasswordTitle;
		}

		
	}
	
	/**
	 * Same shape as the reset template, with an activation pair and an activation-confirmation
	 * pair per language, all null until set. Being protected, it is visible only within this
	 * package and to subclasses of the outer class.
	 */
	protected static class ActivateAccountAndConfirmation {

		private String activateAccountTitle;
		private String activateAccountContent;
		private String activateAccountConfirmationTitle;
		private String activateAccountConfirmationContent;

		public String getActivateAccountTitle() {
			return activateAccountTitle;
		}

		public void setActivateAccountTitle(String activateAccountTitle) {
			this.activateAccountTitle = activateAccountTitle;
		}

		public String getActivateAccountContent() {
			return activateAccountContent;
		}

		public void setActivateAccountContent(String activateAccountContent) {
			this.activateAccountContent = activateAccountContent;
		}

		public String getActivateAccountConfirmationTitle() {
			return activateAccountConfirmationTitle;
		}

		public void setActivateAccountConfirmationTitle(String activateAccountConfirmationTitle) {
			this.activateAccountConfirmationTitle = activateAccountConfirmationTitle;
		}

		public String getActivateAccountConfirmationContent() {
			return activateAccountConfirmationContent;
		}

		public void setActivateAccountConfirmationContent(String activateAccountConfirmationContent) {
			this.activateAccountConfirmationContent = activateAccountConfirmationContent;
		}

	}
	
	public EmailManager getEmailManager() {
		return emailManager;
	}

	public void setEmailManager(EmailManager emailManager) {
		this.emailManager = emailManager;
	}

	/**
	 * Exposes the live map, so a put here has the same effect as addResetAndConfirmPassword.
	 */
	public Map<String, ResetAndConfrimPassword> getResetAndConfirmPassword() {
		return resetAndConfirmPassword;
	}

	public Map<String, SecurityModuleEmailTemplate.ActivateAccountAndConfirmation> getActivateAccountAndConfirmation() {
		return activateAccountAndConfirmation;
	}

	public Map<Long, String> getActiveAccountDeepLinksMap() {
		return activeAccountDeepLinksMap;
	}
	
	/**
	 * Uses the activation link map, not deepLinksMap. An app type therefore needs an entry in each
	 * map to resolve both kinds of link.
	 */
	public String getActiveAccountDeepLink(Long appType) {
		return activeAccountDeepLinksMap.get(appType);
	}
	
	public void addActiveAccountDeepLink(Long appType, String link) {
		activeAccountDeepLinksMap.put(appType, link);
	}
}
