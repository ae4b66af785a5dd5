/*
 * Unit tests fix the behaviour of the shared helpers: cursor parsing and formatting, JPA field
 * listing, checked-exception wrapping, classpath lookup, JSON mapping and HTML mail over SMTP.
 * Each test builds its own objects and shares no state with the others. Only the mail test starts
 * a server, a GreenMail SMTP listener that it stops again in a finally block.
 */
package com.telnevio.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.telnevio.common.util.ClassHelper;
import com.telnevio.common.util.CursorConverter;
import com.telnevio.common.util.ResourceLoader;
import com.telnevio.common.util.SpringJavaSenderImpl;
import com.telnevio.common.web.SkipNullObjectMapper;
import com.telnevio.security.domain.Session;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

/**
 * The rules of the common helpers.
 */
public class CommonPartsTest {

    @Test
    public void cursorConverterReadsAndWritesOffsetsAndDates() {
        // An offset of 20 with a page size of 10 gives the cursor for the next page, 20 + 10 = 30,
        // written as "next:30".
        assertEquals("next:30", CursorConverter.fromOffset(20, 10));
        // An empty cursor means start from the beginning, offset 0.
        assertEquals(Integer.valueOf(0), CursorConverter.toNextOffset(""));
        // Spaces around the cursor are trimmed before it is parsed.
        assertEquals(Integer.valueOf(30), CursorConverter.toNextOffset(" next:30 "));
        // Only the exact form next:<integer> is accepted; an extra part, another prefix or a
        // non-number each raise InvalidArgumentsException.
        assertThrows(InvalidArgumentsException.class, () -> CursorConverter.toNextOffset("next:3:0"));
        assertThrows(InvalidArgumentsException.class, () -> CursorConverter.toNextOffset("prev:3"));
        assertThrows(InvalidArgumentsException.class, () -> CursorConverter.toNextOffset("next:x"));

        Date date = new Date(1577934245006L);
        // The milliseconds follow a colon, not a dot, and parsing that same text gives back the
        // identical instant.
        assertEquals("2020-01-02T03:04:05:006Z", CursorConverter.fromDate(date));
        assertEquals(date, CursorConverter.toDate("2020-01-02T03:04:05:006Z"));
        // A null cursor parses to null instead of failing, while a date without its time part is
        // rejected.
        assertNull(CursorConverter.toDate(null));
        assertThrows(InvalidArgumentsException.class, () -> CursorConverter.toDate("2020-01-02"));
    }

    @Test
    public void classHelperListsTheJpaFieldsOfSession() {
        // The map mixes field names with two reserved keys, _primaryKeyName and _primaryKeyType,
        // that describe the id; a collection field maps to "Collection" and refreshTokenActivated
        // is not listed.
        Map<String, String> fields = ClassHelper.generateFieldsWithJpa(Session.class);
        assertEquals("id", fields.get("_primaryKeyName"));
        assertEquals("long", fields.get("_primaryKeyType"));
        assertEquals("text", fields.get("accessToken"));
        assertEquals("datetime", fields.get("expiresTime"));
        assertEquals("Collection", fields.get("roles"));
        assertFalse(fields.containsKey("refreshTokenActivated"));
        // A String field named email is typed "email" rather than "text", and a Double field named
        // x is typed "number".
        assertEquals("email", ClassHelper.getType("email", String.class));
        assertEquals("number", ClassHelper.getType("x", Double.class));
    }

    @Test
    public void nestedExceptionWrapsOnlyCheckedThrowables() {
        IllegalStateException unchecked = new IllegalStateException("as is");
        // Unchecked exceptions come back as the same instance, not wrapped.
        assertSame(unchecked, NestedException.wrap(unchecked));
        IOException cause = new IOException("root cause");
        // A checked exception becomes a NestedException that copies its message but takes its
        // cause, so the checked Exception object itself drops out of the cause chain.
        RuntimeException wrapped = NestedException.wrap(new Exception("checked", cause));
        assertTrue(wrapped instanceof NestedException);
        assertEquals("checked", wrapped.getMessage());
        assertSame(cause, wrapped.getCause());
    }

    @Test
    public void resourceLoaderFindsAClasspathResourceOrThrows() {
        assertNotNull(ResourceLoader.loadAsURL("SecurityModuleEmailTemplate.xml"));
        // A missing resource throws instead of returning null.
        assertThrows(RuntimeException.class, () -> ResourceLoader.loadAsURL("missing.xml"));
    }

    @Test
    public void skipNullObjectMapperLeavesOutNullsAndIgnoresUnknownFields() throws Exception {
        SkipNullObjectMapper mapper = new SkipNullObjectMapper();
        mapper.init();
        // Spaces are stripped so the check holds whatever spacing the mapper writes.
        assertEquals("{\"message\":\"hi\"}",
                mapper.writeValueAsString(new com.telnevio.security.web.JResult("hi")).replace(" ", ""));
        Session session = new Session();
        session.setAccessToken("t");
        // Every Session property but the access token is unset here, so the absence of "null" in
        // the output shows that null fields are left out.
        assertFalse(mapper.writeValueAsString(session).contains("null"));
        // The unknown property is skipped on read instead of failing the parse.
        assertEquals("t", mapper.readValue("{\"accessToken\":\"t\",\"unknown\":1}", Session.class).getAccessToken());
    }

    @Test
    public void springJavaSenderSendsHtmlMailOverSmtp() throws Exception {
        // GreenMail listens on its test SMTP port, so no real mail host is needed.
        GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP);
        greenMail.start();
        try {
            // The sendMail arguments go in as sender name, sender address, subject, HTML body and
            // recipient, as the checks below confirm.
            new SpringJavaSenderImpl("localhost", ServerSetupTest.SMTP.getPort(), null, null, "smtp", false, false, false)
                    .sendMail("Sender", "sender@example.com", "Subject", "<p>Body \u00fc</p>", "to@example.com");
            MimeMessage message = greenMail.getReceivedMessages()[0];
            assertEquals("Subject", message.getSubject());
            assertEquals("Sender <sender@example.com>", message.getFrom()[0].toString());
            assertTrue(message.getContentType().startsWith("text/html"));
            // The non-ASCII character in the body must survive encoding and come back as the same
            // string.
            assertEquals("<p>Body \u00fc</p>", message.getContent());
        } finally {
            // Stopping in finally frees the port even when a check fails.
            greenMail.stop();
        }
    }
}
