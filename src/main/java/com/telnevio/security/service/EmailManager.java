/*
 * Sends one message, with sender name, sender address, subject and body, to a single recipient.
 */
package com.telnevio.security.service;

public interface EmailManager {

	void send(String fromName, String fromEmail, String title, String textMsg, String to);

}
