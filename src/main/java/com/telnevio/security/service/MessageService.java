/*
 * Looks up user-facing error texts in a static key-to-message table that is filled once at class
 * load. Every instance shares that one map. The locale argument plays no part in the lookup, so
 * every caller gets the same English text for a key.
 */
package com.telnevio.security.service;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MessageService {

	/**
	 * Public and mutable, so a put from any class changes the message for every instance and every
	 * caller.
	 */
	public final static Map<String, String> MESSAGE_MAP = new HashMap<String, String>();

	public final static String ERR_RESET_PWD_NOT_FOUND_KEY = "error_reset_password_not_found";
	public final static String ERR_USER_LOGIN_PWD_INVALID_KEY = "error_user_login_pwd_invalid";
	public final static String ERR_CODE_USERNAME_ALREADY_EXISTED_KEY = "error_user_already_existed";
	public final static String ERROR_CODE_INVALID_USERNAME_KEY = "error_code_invalid_username";
	public static final String ERROR_CODE_USERNAME_NOT_ACTIVATED_KEY = "error_code_username_not_activated";
	public static final String ERROR_CODE_INVALID_TOKEN_KEY = "error_code_invalid_token";
	public static final String ERROR_CODE_STATE_INACTIVE_KEY = "error_code_state_inactive";
	public static final String ERROR_CODE_INVALID_USER_TYPE_KEY = "error_code_invalid_user_type";
	public static final String ERROR_CODE_OLD_PWD_NOT_MATCH_KEY = "error_code_old_pwd_not_match";
	public static final String ERROR_CODE_INVALID_PASSWORD_KEY = "error_code_invalid_password";
	public static final String ERROR_OLD_NEW_PWD_NOT_SAME_KEY = "error_old_new_not_same_passwod";

	static {
		MESSAGE_MAP.put(ERR_RESET_PWD_NOT_FOUND_KEY, "This emailAddress [%s] is not found!");
		MESSAGE_MAP.put(ERR_USER_LOGIN_PWD_INVALID_KEY, "The email address or password is incorrect.");
		MESSAGE_MAP.put(ERROR_CODE_USERNAME_NOT_ACTIVATED_KEY,
				"This account [%s] is not activated yet.The activation link has been resent to your email,please click the link in your mailbox");
		MESSAGE_MAP.put(ERROR_CODE_INVALID_TOKEN_KEY, "Your activation token is no longer valid");
		MESSAGE_MAP.put(ERROR_CODE_INVALID_USERNAME_KEY,
				"The email you have entered is invalid. Please enter the valid email.");
		MESSAGE_MAP.put(ERR_CODE_USERNAME_ALREADY_EXISTED_KEY, "This username [%s] is already existed!");
		MESSAGE_MAP.put(ERROR_CODE_STATE_INACTIVE_KEY,
				"This account [%s] is not active! please contact to administrator for more details");
		MESSAGE_MAP.put(ERROR_CODE_INVALID_USER_TYPE_KEY,
				"This email is associated with %s account which system doesn't allow to reset the password.");
		MESSAGE_MAP.put(ERROR_CODE_OLD_PWD_NOT_MATCH_KEY,
				"Change password failed.The current password you entered is incorrect.");
		// The %s takes the minimum length. For example, String.format with 8 gives "Your password
		// should be at least 8 characters long."
		MESSAGE_MAP.put(ERROR_CODE_INVALID_PASSWORD_KEY, "Your password should be at least %s characters long.");
		MESSAGE_MAP.put(ERROR_OLD_NEW_PWD_NOT_SAME_KEY,
				"The current password and new password can not be the same");
	}

	/**
	 * Returns null for an unknown key, and locale is ignored.
	 */
	public String getMessage(String token, Locale locale) {
		return MESSAGE_MAP.get(token);
	}

	/**
	 * Every stored text is non-null, so defaultMessage is returned only when the key has no entry
	 * at all.
	 */
	public String getMessage(String token, Locale locale, String defaultMessage) {
		String result = getMessage(token, locale);
		return result == null ? defaultMessage : result;
	}

}
