/*
 * Sends HTML mail through one Spring JavaMailSenderImpl configured by the constructor from server
 * settings. Every sendMail overload funnels into the seven-argument form, passing null for missing
 * cc or bcc; the shortest form also supplies the stored sender fields. That form builds the
 * message on the caller's thread, hands the send to a fresh one-thread executor and waits for it,
 * so a call returns only after the send ends. No failure reaches the caller; each is only logged.
 */
package com.telnevio.common.util;

import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;

public class SpringJavaSenderImpl {
    private static final Logger LOG = LoggerFactory.getLogger(SpringJavaSenderImpl.class);
    private JavaMailSenderImpl mailSender = new JavaMailSenderImpl();
    /**
     * Both sender fields are public and set to the username at construction. Only the
     * three-argument sendMail reads them.
     */
    public String fromName;
    public String fromEmail;

    public SpringJavaSenderImpl(String host, int port, String username, String password, String protocol, boolean smtpAuthEnable, boolean smtpStarttlsEnable, boolean debugEnable) {
        mailSender.setHost(host);
        mailSender.setPassword(password);
        mailSender.setUsername(username);
        mailSender.setPort(port);
        mailSender.setProtocol(protocol);

        Properties javaMailProperties = new Properties();
        javaMailProperties.put("mail.transport.protocol", protocol);
        javaMailProperties.put("mail.smtp.auth", String.valueOf(smtpAuthEnable));
        javaMailProperties.put("mail.smtp.starttls.enable", String.valueOf(smtpStarttlsEnable));
        javaMailProperties.put("mail.debug", debugEnable);
        // Logs the protocol and flags, leaving the username and password out.
        LOG.info(String.format("===mail server mail.transport.protocol (%s) , mail.smtp.auth (%s) , mail.smtp.starttls.enable (%s)", protocol, String.valueOf(smtpAuthEnable), String.valueOf(smtpStarttlsEnable)));
        mailSender.setJavaMailProperties(javaMailProperties);
        fromEmail = username;
        fromName = username;
    }

    public void sendMail(String subject, String htmlMsg, String to) {
        sendMail(fromName, fromEmail, subject, htmlMsg, new String[]{to}, null, null);
    }

    public void sendMail(String fromName, String fromEmail, String subject, String htmlMsg, String to) {
        sendMail(fromName, fromEmail, subject, htmlMsg, new String[]{to}, null, null);
    }

    public void sendMail(String fromName, String fromEmail, String subject, String htmlMsg, String[] to, String[] cc) {
        sendMail(fromName, fromEmail, subject, htmlMsg, to, cc, null);
    }

    public void sendMail(String fromName, String fromEmail, String subject, String htmlMsg, String[] to) {
        sendMail(fromName, fromEmail, subject, htmlMsg, to, null, null);
    }

    public void sendMail(String fromName, String fromEmail, String subject, String htmlMsg, String[] to, String[] cc, String[] bcc) {
        final MimeMessage mimeMessage = mailSender.createMimeMessage();

        try {
            // The message is not multipart: the HTML body is set straight on the message with a
            // UTF-8 charset.
            MimeMessageHelper helper = new MimeMessageHelper(mimeMessage, false, "utf-8");
            mimeMessage.setContent(htmlMsg, "text/html; charset=utf-8");
            helper.setTo(to);
            // to is always set; cc and bcc are set only when given.
            if(cc!=null)
                helper.setCc(cc);
            if(bcc!=null)
                helper.setBcc(bcc);
            helper.setSubject(subject);
            // The second argument is the display name shown beside the address.
            helper.setFrom(fromEmail, fromName);
            LOG.debug("sending email to {} in new thread...", Arrays.toString(to));
            // Creates a new pool per call, which is shut down right after its one task.
            ExecutorService executor = Executors.newFixedThreadPool(1);
            // Captures mimeMessage and to, which must be effectively final.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        mailSender.send(mimeMessage);
                        LOG.debug("successful sent email to {}", Arrays.toString(to));
                    } catch (Exception e) {
                        LOG.error(e.getMessage(), e);
                    }
                }
            });
            executor.shutdown();
            // Blocks with no practical timeout; a send failure is logged inside run.
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // Message-building errors, an unsupported sender-name encoding and an interrupted wait
            // all land here and are only logged.
            LOG.error(e.getMessage(), e);
        }
    }
}
