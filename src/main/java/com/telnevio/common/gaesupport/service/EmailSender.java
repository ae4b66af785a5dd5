/*
 * Builds one App Engine mail message from the arguments and sends it through the mail service,
 * rethrowing an IOException as an unchecked NestedException.
 */
package com.telnevio.common.gaesupport.service;

import com.google.appengine.api.mail.MailService;
import com.google.appengine.api.mail.MailServiceFactory;
import com.telnevio.common.NestedException;

import java.io.IOException;
import java.util.Collection;

/**
 * Sends mail through App Engine's mail service; a null body is left out.
 */
public final class EmailSender {

  private EmailSender() {
  }

  public static void sendMail(String fromEmail, String fromName, String subject, String textBody,
      String htmlBody, Collection<String> recipients) {
    MailService.Message message = new MailService.Message();
    // Produces the display form of the name followed by the address in angle brackets; a null
    // fromName becomes the text null.
    message.setSender(String.format("%s <%s>", fromName, fromEmail));
    message.setTo(recipients);
    message.setSubject(subject);
    if (textBody != null) {
      message.setTextBody(textBody);
    }
    if (htmlBody != null) {
      // A caller may pass only one of the two bodies.
      message.setHtmlBody(htmlBody);
    }
    try {
      MailServiceFactory.getMailService().send(message);
    } catch (IOException e) {
      throw NestedException.wrap(e);
    }
  }

}
