/*
 * Reads the classpath XML resource that configures the security module's emails into one
 * SecurityModuleEmailTemplate, using a single StAX stream reader that every private helper
 * receives and moves forward. The public method finds the SecurityModuleEmailTemplates root and
 * takes its sender attributes. It then walks the root's descendants, filling deep links, mail
 * server settings and, through parseTemplate, the per-locale template texts. Each helper starts
 * from the reader's current event and leaves it further on, so call order matters: a tag's
 * attributes must be read before getText moves past that tag. A missing resource gives null, and a
 * missing root gives an empty result.
 */
package com.telnevio.security.service;

import com.telnevio.common.util.Tracer;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class XmlEmailTemplateParser {
    protected static final Logger LOG = LoggerFactory.getLogger(XmlEmailTemplateParser.class);

    /**
     * The leading slash makes Class.getResourceAsStream look this name up from the classpath root
     * rather than relative to this class's package.
     */
    private static final String RESOURCE_EMAIL_TEMPLATE_XML = "/SecurityModuleEmailTemplate.xml";

    /**
     * Hide public constructor.
     */
    private XmlEmailTemplateParser() {
    }

    /**
     * Parsing the xml resource file to get the SecurityModuleEmailTemplate.
     *
     * @return SecurityModuleEmailTemplate
     * @throws MalformedURLException The Exception while parsing the xml resource.
     * @throws XMLStreamException    The Exception while parsing the xml resource.
     * @throws IOException           The Exception while parsing the xml resource.
     */
    public static SecurityModuleEmailTemplate parseSecurityModuleEmailTempate()
            throws MalformedURLException, XMLStreamException, IOException {

        Tracer.mark("start:parseSecurityModuleEmailTempate");
        // getResourceAsStream returns null rather than throwing when the resource is absent, which
        // the check below turns into a null result.
        InputStream inputStream = XmlEmailTemplateParser.class.getResourceAsStream(RESOURCE_EMAIL_TEMPLATE_XML);
        LOG.info("Loading xml {} : inputStream not null ? {} ", RESOURCE_EMAIL_TEMPLATE_XML, inputStream != null);
        if (null == inputStream) {
            return null;
        }
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        // Do not resolve external entities
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        // Joins a text's chunks, entity references and CDATA sections into one CHARACTERS event
        inputFactory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
        XMLStreamReader reader = inputFactory.createXMLStreamReader(inputStream);
        // Filled in place as elements are met; anything absent from the XML stays at the object's
        // defaults.
        SecurityModuleEmailTemplate result = new SecurityModuleEmailTemplate();
        // The outer loop only looks for the root start tag; once found, the inner loop returns, so
        // this loop ends early or at end of input.
        while (reader.hasNext()) {
            int eventType = reader.next();
            if (eventType == XMLStreamReader.START_ELEMENT && "SecurityModuleEmailTemplates".equals(reader.getLocalName())) {
                // A null namespace matches the attribute by local name alone; an absent attribute
                // yields null.
                result.setFromEmail(reader.getAttributeValue(null, "fromEmail"));
                result.setFromName(reader.getAttributeValue(null, "fromName"));
                // Starts the inner walk on the root's own start tag, which matches no case below
                // and is passed over.
                int event = reader.getEventType();
                while (true) {
                    // Leaving on the root's closing tag ignores anything after the root.
                    if (event == XMLStreamReader.END_ELEMENT && "SecurityModuleEmailTemplates".equals(reader.getLocalName())) {
                        Tracer.mark("end:parseSecurityModuleEmailTempate");
                        Tracer.markAndOutput("parseSecurityModuleEmailTempate");
                        return result;
                    }
                    switch (event) {
                        case XMLStreamReader.START_ELEMENT:
                            if ("LinkBaseUri".equals(reader.getLocalName())) {
                                // All three app types get an entry even when the attribute is
                                // missing, in which case the value added is null.
                                result.addDeepLink(UserSecurityService.APP_TYPE_IOS, reader.getAttributeValue(null, "iOS"));
                                result.addDeepLink(UserSecurityService.APP_TYPE_ANDROID, reader.getAttributeValue(null, "android"));
                                result.addDeepLink(UserSecurityService.APP_TYPE_WEB, reader.getAttributeValue(null, "web"));
                            } else if ("ActiveLinkBaseUri".equals(reader.getLocalName())) {
                                result.addActiveAccountDeepLink(UserSecurityService.APP_TYPE_IOS, reader.getAttributeValue(null, "iOS"));
                                result.addActiveAccountDeepLink(UserSecurityService.APP_TYPE_ANDROID, reader.getAttributeValue(null, "android"));
                                result.addActiveAccountDeepLink(UserSecurityService.APP_TYPE_WEB, reader.getAttributeValue(null, "web"));
                            } else if ("EmailManager".equals(reader.getLocalName())) {
                                // These use the helper below, which matches attributes by QName
                                // string; for unprefixed attributes that is just the local name.
                                String host = getAttributeValue(reader, "mailHost");
                                String username = getAttributeValue(reader, "mailUsername");
                                String password = getAttributeValue(reader, "mailPassword");
                                // A missing or non-numeric port makes Integer.parseInt throw
                                // NumberFormatException, which ends the whole parse.
                                int port = Integer.parseInt(getAttributeValue(reader, "port"));
                                String protocol = getAttributeValue(reader, "protocol");
                                // Boolean.parseBoolean gives true only for "true" in any case; a
                                // missing attribute gives false.
                                boolean smtpAuthEnable = Boolean.parseBoolean(getAttributeValue(reader, "smtpAuthEnable"));
                                boolean smtpStarttlsEnable = Boolean.parseBoolean(getAttributeValue(reader, "smtpStarttlsEnable"));
                                boolean debugEnable = Boolean.parseBoolean(getAttributeValue(reader, "debugEnable"));
                                result.setEmailManager(new SpringEmailManager(host, port, username, password, protocol, smtpAuthEnable, smtpStarttlsEnable, debugEnable));
                            } else if ("Templates".equals(reader.getLocalName())) {
                                String locale = getAttributeValue(reader, "locale");
                                // parseTemplate consumes events up to this Templates element's
                                // closing tag, so each Templates block adds templates for its own
                                // locale and the walk resumes after it.
                                parseTemplate(reader, locale, result);
                            }
                            break;
                        default:
                            break;
                    }
                    // Guards against input that ends before the root closes, returning what was
                    // gathered so far.
                    if (!reader.hasNext()) {
                        Tracer.mark("end:parseSecurityModuleEmailTempate");
                        Tracer.markAndOutput("parseSecurityModuleEmailTempate");
                        return result;
                    }
                    event = reader.next();
                }
            }
        }
        Tracer.mark("end:parseSecurityModuleEmailTempate");
        Tracer.markAndOutput("parseSecurityModuleEmailTempate");
        return result;
    }


    /**
     * Parsing the email template with given locale
     *
     * @param reader The XMLStreamReader
     * @param locale The locale of the templates
     * @param result The SecurityModuleEmailTemplate
     * @throws XMLStreamException To report any fatal errors
     */
    private static void parseTemplate(XMLStreamReader reader, String locale, final SecurityModuleEmailTemplate result) throws XMLStreamException {
        // With no reader, nothing is added for this locale.
        if (null == reader) {
            return;
        }

        // Fresh objects per call keep one locale's texts from leaking into another's.
        SecurityModuleEmailTemplate.ResetAndConfrimPassword resetAndConfrimPassword = new SecurityModuleEmailTemplate.ResetAndConfrimPassword();
        SecurityModuleEmailTemplate.ActivateAccountAndConfirmation activateAccountAndConfirmation = new SecurityModuleEmailTemplate.ActivateAccountAndConfirmation();

        // Begins on the Templates start tag and stops on its matching closing tag, leaving the
        // reader there for the caller's next step.
        for (int event = reader.getEventType(); event != XMLStreamReader.END_ELEMENT || !"Templates".equals(reader.getLocalName()); event = reader.next()) {
            switch (event) {
                case XMLStreamReader.START_ELEMENT:
                    if ("PasswordResetRequest".equals(reader.getLocalName())) {
                        // The subject must be read first: getText advances past the start tag,
                        // after which its attributes can no longer be read.
                        resetAndConfrimPassword.setResetPasswordTitle(getAttributeValue(reader, "subject"));
                        resetAndConfrimPassword.setResetPasswordContent(getText(reader));
                    } else if ("PasswordResetConfirmation".equals(reader.getLocalName())) {
                        resetAndConfrimPassword.setResetConfrimPasswordTitle(getAttributeValue(reader, "subject"));
                        resetAndConfrimPassword.setResetConfirmPasswordContent(getText(reader));
                    } else if ("ActivateAccount".equals(reader.getLocalName())) {
                        activateAccountAndConfirmation.setActivateAccountTitle(getAttributeValue(reader, "subject"));
                        activateAccountAndConfirmation.setActivateAccountContent(getText(reader));
                    } else if ("ActivateAccountConfirmation".equals(reader.getLocalName())) {
                        activateAccountAndConfirmation.setActivateAccountConfirmationTitle(getAttributeValue(reader, "subject"));
                        activateAccountAndConfirmation.setActivateAccountConfirmationContent(getText(reader));
                    }
                    break;
                case XMLStreamReader.CHARACTERS:
                    if (reader.isWhiteSpace()) {
                    }
                    break;
                case XMLStreamReader.END_ELEMENT:
                    if ("Templates".equals(reader.getLocalName())) {
                        LOG.info("Set resetPassword Template {}", resetAndConfrimPassword);
                        result.addResetAndConfirmPassword(locale, resetAndConfrimPassword);

                        LOG.info("set activate account Template {}", activateAccountAndConfirmation);
                        result.addActivateAccountAndConfirmation(locale, activateAccountAndConfirmation);
                        return;
                    }
                    break;
                default:
                    break;
            }
            // At end of input the loop stops and the templates gathered so far are still stored
            // below.
            if (!reader.hasNext()) {
                break;
            }
        }
        // Runs when the closing Templates tag or the end of input is reached, storing both
        // template objects under the locale.
        LOG.info("Set resetPassword Template {}", resetAndConfrimPassword);
        result.addResetAndConfirmPassword(locale, resetAndConfrimPassword);

        LOG.info("set activate account Template {}", activateAccountAndConfirmation);
        result.addActivateAccountAndConfirmation(locale, activateAccountAndConfirmation);
    }

    /**
     * Get the text between the start/end tag
     *
     * @param reader The XMLStreamReader
     * @return The String value between tag
     * @throws XMLStreamException To report any fatal errors
     */
    private static String getText(XMLStreamReader reader) throws XMLStreamException {
        // Skips whitespace-only text and any elements until the first non-whitespace CHARACTERS
        // event, and returns it; the coalescing reader gives a whole text as one such event. End of
        // input gives "".
        int event = reader.getEventType();
        while (true) {
            switch (event) {
                case XMLStreamReader.CHARACTERS:
                    if (reader.isWhiteSpace()) {
                    } else {
                        // With coalescing on, a body of a newline, two spaces and "Hello" arrives
                        // as one event that is not whitespace-only, so all of it is returned,
                        // leading whitespace included.
                        return reader.getText();
                    }
                    break;
                // Start tags are passed over, including the one the caller is on, so text inside a
                // nested child element would be returned as this element's text.
                case XMLStreamReader.START_ELEMENT:
                    break;
            }
            if (!reader.hasNext()) {
                return "";
            }
            event = reader.next();
        }
    }

    /**
     * Get the attribute value with given attribute name
     *
     * @param reader The XMLStreamReader
     * @param name   The attribute name
     * @return The attribute value with given attribute
     * @throws XMLStreamException To report any fatal errors
     */
    private static String getAttributeValue(XMLStreamReader reader, String name) throws XMLStreamException {
        // Callers are on a start tag, so the first pass reads that tag's attributes; from any
        // other event the reader moves to the next start tag.
        int event = reader.getEventType();
        while (true) {
            switch (event) {
                case XMLStreamReader.START_ELEMENT:
                    int attributeCount = reader.getAttributeCount();
                    for (int i = 0; i < attributeCount; ++i) {
                        // QName.toString gives the bare local name for an attribute with no
                        // namespace, and the form with the namespace URI in braces otherwise, so
                        // namespaced attributes do not match a plain name.
                        if (name.equals(reader.getAttributeName(i).toString())) {
                            return reader.getAttributeValue(i);
                        }
                    }
                    // An absent attribute yields null; callers that parse the value must cope with
                    // that.
                    return null;
            }
            // Reaching end of input without a start tag also yields null.
            if (!reader.hasNext()) {
                return null;
            }
            event = reader.next();
        }
    }
}
