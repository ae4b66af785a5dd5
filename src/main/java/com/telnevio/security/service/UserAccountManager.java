/*
 * Builds and sends the account emails for password reset, reset confirmation, account activation
 * and activation confirmation. The constructor loads one parsed email template and copies its
 * sender name, sender address and email manager into fields; if parsing throws or returns null
 * those stay null, and every send method then only logs that the feature is disabled. Link emails
 * take a per-app-type deep link from the template, swap the ${baseUrl} marker for the host, add
 * the token as a query parameter and append DeepLinkManager's extra parameters. Per-language
 * templates fall back to en_US, and setters can replace the collaborators after construction.
 */
package com.telnevio.security.service;

import java.util.Map;

import com.telnevio.security.service.SecurityModuleEmailTemplate.ActivateAccountAndConfirmation;
import com.telnevio.security.service.SecurityModuleEmailTemplate.ResetAndConfrimPassword;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserAccountManager {

    /**
     * This and the other escaped holder constants are regex patterns, not literal text: the $, {
     * and } are escaped because every use goes through String.replaceAll, so they match the
     * literal markers ${link}, ${linkApp} and ${baseUrl} in template text.
     */
    public static final String URL_LINK_REPLACE_HOLDER = "\\$\\{link\\}";
    public static final String URL_LINK_APP_REPLACE_HOLDER = "\\$\\{linkApp\\}";
    /**
     * Locale tried when no template exists for the requested language; a request for this locale
     * itself gets no second lookup.
     */
    public static final String DEFAULT_LOCALE = "en_US";
    public static final String BASE_URL_HOLDER = "\\$\\{baseUrl\\}";
    /**
     * Query parameter names under which the reset and activation tokens are added to deep links.
     */
    public static final String RESET_PASSWORD_TOKEN = "resetPasswordToken";
    public static final String ACTIVATE_ACCOUNT_TOKEN = "activateAccountToken";
    protected static final Logger LOG = LoggerFactory.getLogger(UserAccountManager.class);
    private EmailManager emailManager;
    private String fromName;
    private String fromEmail;
    private SecurityModuleEmailTemplate template;
    private DeepLinkManager deepLinkManager;
    private EmailTemplateManager emailTemplateManager;

    /**
     * Any exception from parsing is only logged, so construction does not fail on a bad template;
     * the template-derived fields then stay null. The deep link and template managers are created
     * after the try block, so they exist even when parsing fails.
     */
    public UserAccountManager() {
        try {
            this.template = XmlEmailTemplateParser.parseSecurityModuleEmailTempate();
            if (null != this.template) {
                this.fromName = this.template.getFromName();
                this.fromEmail = this.template.getFromEmail();
                this.emailManager = this.template.getEmailManager();
            }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
        deepLinkManager = new DeepLinkManager();
        emailTemplateManager = new EmailTemplateManager();

    }

    /**
     * Turns the map into a query-string tail with a leading & per entry, so it can follow a URL
     * that already has a ?; for {a=1, b=2} it gives "&a=1&b=2", in the map's iteration order. A
     * null or empty map gives "".
     */
    private String convertToRequestParam(Map<String, String> extraFields) {
        StringBuilder extraParam = new StringBuilder("");
        if (extraFields != null && !extraFields.isEmpty()) {
            for (Map.Entry<String, String> item : extraFields.entrySet()) {
                extraParam.append(String.format("&%s=%s", item.getKey(), item.getValue()));
            }
        }
        return extraParam.toString();
    }

    /**
     * Builds the reset link for one app type. Example: template link "${baseUrl}/reset" with host
     * "H" and token "T" becomes "H/reset?resetPasswordToken=T"; had the link already held "?x=1",
     * the token would be joined with & instead. DeepLinkManager's extra parameters for this email,
     * token and app type go on the end.
     */
    protected final String getResetDeepLink(String email, String resetTokenPassword, String hostWithPort, long appType) {
        String urlLink = this.template.getDeepLink(appType);
        if (null != urlLink) {
            urlLink = urlLink.replaceAll(BASE_URL_HOLDER, hostWithPort);
            if (urlLink.contains("?")) {
                urlLink = String.format("%s&%s=%s", urlLink, RESET_PASSWORD_TOKEN, resetTokenPassword);
            } else {
                urlLink = String.format("%s?%s=%s", urlLink, RESET_PASSWORD_TOKEN, resetTokenPassword);
            }
        }
        Map<String, String> extraFields = deepLinkManager.getExtraParamsForDeepLinkResetPassword(email, resetTokenPassword, appType);
        urlLink = urlLink + convertToRequestParam(extraFields);
        LOG.debug("urlLink : {}", urlLink);
        return urlLink;
    }

    /**
     * Same construction as the reset link, but from the activation link template, with the
     * activateAccountToken parameter and extra parameters chosen by token and app type only.
     */
    protected final String getActivateAccountDeepLink(String activateToken, String hostWithPort, long appType) {
        String urlLink = this.template.getActiveAccountDeepLink(appType);
        if (null != urlLink) {
            urlLink = urlLink.replaceAll(BASE_URL_HOLDER, hostWithPort);
            if (urlLink.contains("?")) {
                urlLink = String.format("%s&%s=%s", urlLink, ACTIVATE_ACCOUNT_TOKEN, activateToken);
            } else {
                urlLink = String.format("%s?%s=%s", urlLink, ACTIVATE_ACCOUNT_TOKEN, activateToken);
            }
        }
        Map<String, String> extraFields = deepLinkManager.getExtraParamsForDeepLinkAcitiveAccount(activateToken, appType);
        urlLink = urlLink + convertToRequestParam(extraFields);
        LOG.debug("getActivateAccountDeepLink : {}", urlLink);
        return urlLink;
    }

    /**
     * Sends only when the email manager, template and sender address are all set. The body
     * receives two links built from the same token: ${link} is filled with the link for app type 3
     * and ${linkApp} with the one for app type 1.
     */
    protected final void sendResetPasswordByMail(String email, String resetTokenPassword, String lang, String hostWithPort, long appType) {
        if (null != this.emailManager
                && null != this.template
                && null != fromEmail) {
            ResetAndConfrimPassword reset = getResetConfrimPasswordTemplate(lang);
            // No template in the requested language or in en_US: return without sending.
            if (null == reset) {
                LOG.info("The reset password feature will be disabled");
                return;
            }
            String urlLink = getResetDeepLink(email, resetTokenPassword, hostWithPort, 3L);
            String htmlContent = reset.getResetPasswordContent();
            htmlContent = htmlContent.replaceAll(URL_LINK_REPLACE_HOLDER, urlLink);

            String urlLinkApp = getResetDeepLink(email, resetTokenPassword, hostWithPort, 1L);
            htmlContent = htmlContent.replaceAll(URL_LINK_APP_REPLACE_HOLDER, urlLinkApp);

            LOG.debug("body Content : {} ", htmlContent);
            String subject = reset.getResetPasswordTitle();
            // A send failure is only logged; the method still returns normally.
            try {
                this.emailManager.send(this.fromName, this.fromEmail, subject, htmlContent, email);
            } catch (Exception ex) {
                LOG.error(ex.getMessage(), ex);
            }
        } else {
            LOG.info("The reset password feature is disabled : EmailManager is null {} , fromEmail : {}", this.emailManager, this.fromEmail);
        }

    }

    /**
     * Looks up the reset template for lang and, if it is missing, once more for en_US. Example:
     * "fr_FR" with no French entry yields the en_US template; "en_US" with no entry yields null
     * without a second lookup.
     */
    private SecurityModuleEmailTemplate.ResetAndConfrimPassword getResetConfrimPasswordTemplate(String lang) {
        ResetAndConfrimPassword resetConfirmPassword = this.template.getResetAndConfirmPassword(lang);
        if (null == resetConfirmPassword && !DEFAULT_LOCALE.equals(lang)) {
            LOG.debug("The reset password template does not have this locale {}, take default {}", lang, DEFAULT_LOCALE);
            resetConfirmPassword = this.template.getResetAndConfirmPassword(DEFAULT_LOCALE);
        }
        return resetConfirmPassword;
    }

    /**
     * Same fallback as the reset template lookup, applied to the activation templates.
     */
    private SecurityModuleEmailTemplate.ActivateAccountAndConfirmation getActivateAccountTemplate(String lang) {
        ActivateAccountAndConfirmation activateAccountAndConfirmation = this.template.getActivateAccountAndConfirmation(lang);
        if (null == activateAccountAndConfirmation && !UserAccountManager.DEFAULT_LOCALE.equals(lang)) {
            LOG.debug("The Activate Account template does not have this locale {}, take default {}", lang, UserAccountManager.DEFAULT_LOCALE);
            activateAccountAndConfirmation = this.template.getActivateAccountAndConfirmation(UserAccountManager.DEFAULT_LOCALE);
        }
        return activateAccountAndConfirmation;
    }

    /**
     * Sends the notice that the password was reset: it carries no token link, only ${baseUrl}
     * replaced by the host before EmailTemplateManager adjusts the body for the language.
     */
    protected final void sendResetConfirmEmail(String email, String lang, String hostNameWithPort) {
        if (null != this.emailManager
                && null != this.template
                && null != this.fromEmail) {
            ResetAndConfrimPassword resetConfirm = getResetConfrimPasswordTemplate(lang);
            if (null == resetConfirm) {
                LOG.info("The reset password feature will be disabled");
                return;
            }

            String htmlContent = resetConfirm.getResetConfirmPasswordContent();
            htmlContent = htmlContent.replaceAll(BASE_URL_HOLDER, hostNameWithPort);
            htmlContent = emailTemplateManager.updateResetConfirmPasswordContent(htmlContent, lang);
            LOG.debug(" body Content : {} ", htmlContent);
            String subject = resetConfirm.getResetConfrimPasswordTitle();
            try {
                this.emailManager.send(fromName, fromEmail, subject, htmlContent, email);
            } catch (Exception ex) {
                LOG.error(ex.getMessage(), ex);
            }
        } else {
            LOG.info("The reset password feature is disabled : EmailManager is  {} , fromEmail : {}", this.emailManager, this.fromEmail);
        }
    }

    /**
     * send confirm account activated successfully
     */
    protected final void sendActivateAccountConfirmationByEmail(String email, String lang, String hostNameWithPort) {
        // Same guards and template fallback as the other senders; the body gets ${baseUrl}
        // replaced and is then passed to EmailTemplateManager for the language.
        if (null != emailManager && null != template && null != fromEmail) {
            ActivateAccountAndConfirmation activateAccountTemplate = getActivateAccountTemplate(lang);
            if (null == activateAccountTemplate) {
                LOG.info("The activateAccountTemplate feature is disabled");
                return;
            }
            String htmlContent = activateAccountTemplate.getActivateAccountConfirmationContent();
            htmlContent = htmlContent.replaceAll(BASE_URL_HOLDER, hostNameWithPort);
            htmlContent = emailTemplateManager.updateActivateAccountConfirmationContent(htmlContent, lang);
            LOG.debug("body Content : {} ", htmlContent);
            String subject = activateAccountTemplate.getActivateAccountConfirmationTitle();
            try {
                emailManager.send(fromName, fromEmail, subject, htmlContent, email);
            } catch (Exception ex) {
                LOG.error(ex.getMessage(), ex);
            }
        } else {
            LOG.info("The activate account feature is disabled : EmailManager is  {} , fromEmail : {}", emailManager, fromEmail);
        }

    }

    /**
     * send confirm email to active account
     */
    protected final void sendActivateAccountByMail(String email, String activateToken, String lang, String hostWithPort, long appType) {
        // Unlike the reset email, only one link is built, for the given app type, and it fills
        // just ${link}.
        if (null != emailManager && null != template && null != fromEmail) {
            ActivateAccountAndConfirmation activateAccountTemplate = this.getActivateAccountTemplate(lang);
            if (null == activateAccountTemplate) {
                LOG.info("The activateAccountTemplate feature is disabled");
                return;
            }

            String urlLink = getActivateAccountDeepLink(activateToken, hostWithPort, appType);
            String htmlContent = activateAccountTemplate.getActivateAccountContent();
            htmlContent = htmlContent.replaceAll(URL_LINK_REPLACE_HOLDER, urlLink);
            LOG.debug("body Content : {} ", htmlContent);
            String subject = activateAccountTemplate.getActivateAccountTitle();
            try {
                emailManager.send(fromName, fromEmail, subject, htmlContent, email);
            } catch (Exception ex) {
                LOG.error(ex.getMessage(), ex);
            }
        } else {
            LOG.info(String.format("The activate account feature is disabled : EmailManager  %s , fromEmail : %s", emailManager, fromEmail));
        }

    }

    /**
     * Setters override the values the constructor copied from the template; sending still requires
     * the parsed template, which has no setter.
     */
    public void setEmailManager(EmailManager emailManager) {
        this.emailManager = emailManager;
    }

    public EmailManager getEmailManager() {
        return emailManager;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public void setFromEmail(String fromEmail) {
        this.fromEmail = fromEmail;
    }

    public void setDeepLinkManager(DeepLinkManager deepLinkManager) {
        this.deepLinkManager = deepLinkManager;
    }

    public void setEmailTemplateManager(EmailTemplateManager emailTemplateManager) {
        this.emailTemplateManager = emailTemplateManager;
    }

}
