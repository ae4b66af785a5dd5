/*
 * Parses the bundled security e-mail template through a static call and checks what it yields: the
 * sender, the deep link for each app type, a Spring-backed e-mail manager, and the English-only
 * reset and activation texts.
 */
package com.telnevio.security.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

/**
 * The shipped e-mail template, read by the StAX reader on the classpath (Woodstox in the tests, as in the example host).
 */
public class XmlEmailTemplateParserTest {

    @Test
    public void theShippedEmailTemplateHasSenderLinksSmtpAndEnglishTexts() throws Exception {
        SecurityModuleEmailTemplate template = XmlEmailTemplateParser.parseSecurityModuleEmailTempate();
        assertEquals("no-reply@localhost", template.getFromEmail());
        assertEquals("Security", template.getFromName());
        // Links keep the ${baseUrl} placeholder unexpanded, so the parser returns the raw template
        // text.
        assertEquals("${baseUrl}/api/oauth2/v1/user/resetpasswordconfirm", template.getDeepLink(UserSecurityService.APP_TYPE_WEB));
        assertEquals("${baseUrl}/ios/resetpassword", template.getDeepLink(UserSecurityService.APP_TYPE_IOS));
        assertEquals("${baseUrl}/api/oauth2/v1/user/activateconfirm",
                template.getActiveAccountDeepLink(UserSecurityService.APP_TYPE_WEB));
        assertTrue(template.getEmailManager() instanceof SpringEmailManager);
        // Comparing key sets to a singleton demands exactly one locale, so adding a locale to the
        // template breaks this line and the next.
        assertEquals(Collections.singleton("en_US"), template.getResetAndConfirmPassword().keySet());
        assertEquals(Collections.singleton("en_US"), template.getActivateAccountAndConfirmation().keySet());
        // An absent locale yields null rather than falling back to en_US.
        assertNull(template.getResetAndConfirmPassword("fr_FR"));
        // Mail bodies must keep the ${link} placeholder, while confirmation texts only need to be
        // non-empty.
        assertTrue(template.getResetAndConfirmPassword("en_US").getResetPasswordContent().contains("${link}"));
        assertFalse(template.getResetAndConfirmPassword("en_US").getResetConfirmPasswordContent().isEmpty());
        assertTrue(template.getActivateAccountAndConfirmation("en_US").getActivateAccountContent().contains("${link}"));
        assertFalse(template.getActivateAccountAndConfirmation("en_US").getActivateAccountConfirmationContent().isEmpty());
    }
}
