/*
 * Adapts EmailManager to the EmailSender utility by wrapping the single recipient in a one-element
 * list.
 */
package com.telnevio.security.service;

import com.telnevio.common.gaesupport.service.EmailSender;

import java.util.Arrays;

public class GaeEmailManager implements EmailManager {

	@Override
	public void send(String fromName, String fromEmail, String title, String textMsg, String to) {
		EmailSender.sendMail(fromEmail, fromName, title, null, textMsg, Arrays.asList(to));
	}

}
