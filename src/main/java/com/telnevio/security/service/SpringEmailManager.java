/*
 * Sends mail through a SpringJavaSenderImpl configured once in the constructor with server,
 * credentials, protocol and auth, STARTTLS and debug flags. Every send reuses that single sender.
 */
package com.telnevio.security.service;

import com.telnevio.common.util.SpringJavaSenderImpl;

public class SpringEmailManager implements EmailManager {

	private SpringJavaSenderImpl sender;

	public SpringEmailManager(String host, int port, String username, String password, String protocol,
			boolean smtpAuthEnable, boolean smtpStarttlsEnable, boolean debugEnable) {
		this.sender = new SpringJavaSenderImpl(host, port, username, password, protocol, smtpAuthEnable,
				smtpStarttlsEnable, debugEnable);
	}

	@Override
	public void send(String fromName, String fromEmail, String title, String textMsg, String to) {
		// Passes fromName before fromEmail, the same order as the interface. GaeEmailManager, by
		// contrast, passes fromEmail first.
		sender.sendMail(fromName, fromEmail, title, textMsg, to);
	}

}
