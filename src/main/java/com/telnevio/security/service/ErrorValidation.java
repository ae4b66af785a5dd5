package com.telnevio.security.service;

/**
 * One error found by a UserPasswordValidator.
 */
public class ErrorValidation {

	/**
	 * validatePassword reports only the message of the first of these.
	 */
	private final String message;

	public ErrorValidation(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

}
