/*
 * Exposes account management under oauth2/v1/user: logout, sign-up, password reset and its
 * confirmation, account activation, password change and reading the current account. Each endpoint
 * reads the current user or tokens from the request through Helper and delegates the work to
 * UserSecurityService. It then returns either a JResult message or an AccessToken. Sign-up and
 * activation reuse OAuth2Controller.populateAccessTokenCookie to set the access_token cookie,
 * while logout overwrites it. Logout, sign-up, the reset request and password change call the
 * optional UserListener before and after the service call, each with its own action name.
 */
package com.telnevio.security.web;

import com.telnevio.common.AuthenticationException;
import com.telnevio.common.BusinessException;
import com.telnevio.common.InvalidArgumentsException;
import com.telnevio.security.annotation.Authorization;
import com.telnevio.security.domain.UserAccount;
import com.telnevio.security.interceptor.SecurityModule;
import com.telnevio.security.service.AccessToken;
import com.telnevio.security.service.UserSecurityService;
import com.wadpam.docrest.domain.RestCodes;
import com.wadpam.docrest.domain.RestReturn;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.CookieGenerator;

/**
 * User account management functionality
 *
 *
 */

@RestController
@RequestMapping(value = "oauth2", produces = "application/json")
@RestReturn
public class UserAccountController {

    /**
     * Action names handed to UserListener so a shared listener can tell these flows apart.
     */
    public static final String ACTION_SIGNUP_NEW_USER = "signupNewUser";
    public static final String ACTION_LOGOUT = "logout";
    public static final String ACTION_RESET_PASSWORD_REQUEST = "resetPassword";
    public static final String UPDATE_PASSWORD = "updatePassword";

    private static final Logger LOG = LoggerFactory.getLogger(UserAccountController.class);

    @Autowired
    private UserSecurityService service;

    /**
     * Final and true, so the cookie helper's switch is always on for this controller; the helper
     * still skips bodies without a token.
     */
    private final boolean supportCookie = true;

    /**
     * Optional hooks set through setListener; while null, they are skipped.
     */
    private UserListener listener;


    /**
     * Logs out the token found in the cookie or parameter, then overwrites the browser's
     * access_token cookie.
     */
    @RequestMapping(value = "v1/user/logout", method = RequestMethod.GET)
    @Authorization(userRoles = {"ROLE_USER", "ROLE_ANONYMOUS"})
    @ResponseStatus(HttpStatus.OK)
    @RestReturn(highlightApiMessage = "log out", value = JResult.class, entity = JResult.class, codes = @RestCodes(codes = "200,400,401,403,500"))
    public JResult logout(HttpServletRequest request, final HttpServletResponse response) {

        // preprocess last step before clean session
        if (listener != null) {
            LOG.debug("Invoke Listener - PreProcess : {}", ACTION_LOGOUT);
            // Runs before service.logOut so the listener still sees the session that is about to
            // end.
            listener.preProcess(request, ACTION_LOGOUT);
        }

        // Uses the same cookie-or-parameter lookup as the OAuth2 endpoints; afterProcess below
        // then receives null as its result.
        service.logOut(Helper.getAccessTokenFromCookieOrParam(request));


        if (listener != null) {
            LOG.debug("Invoke Listener - afterProcess : {}", ACTION_LOGOUT);
            listener.afterProcess(request, null, ACTION_LOGOUT);
        }


        // clear access token cookie
        CookieGenerator cookieGenerator = new CookieGenerator();
        // The Secure flag is set unconditionally here, not taken from SecurityModule. An empty
        // value at path / with max age -1 replaces the stored token with an empty cookie.
        cookieGenerator.setCookieSecure(true);
        cookieGenerator.setCookieName("access_token");
        cookieGenerator.setCookiePath("/");
        cookieGenerator.setCookieMaxAge(-1);
        cookieGenerator.addCookie(response, "");


        return new JResult("You have been logout successfully");

    }


    /**
     * Creates a username/password account on behalf of the client app whose token authorises the
     * request.
     */
    @RequestMapping(value = "v1/user", method = RequestMethod.POST, params = {"username", "password"})
    @ResponseStatus(HttpStatus.OK)
    @Authorization(userRoles = "ROLE_USER_CREDENTIALS")
    @RestReturn(highlightApiMessage = "create a new user", value = AccessToken.class, entity = AccessToken.class, codes = @RestCodes(codes = "200,400,401,404,500"))
    public AccessToken signupNewUser(final HttpServletRequest request,
                                     final HttpServletResponse response,
                                     final @RequestParam String username,
                                     final @RequestParam String password,
                                     final @RequestParam(required = false) Long appType
    ) {

        // Lower-cased with Locale.ROOT, so Bob becomes bob, matching the lower-casing the password
        // grant applies at login.
        String loginName = username.toLowerCase(Locale.ROOT);

        // When e-mail activation is enabled, the account starts pending and appType becomes
        // required; otherwise it starts active and appType may be absent.
        final Long userState = service.isActivatedNewAccountEnable() ? UserSecurityService.STATE_PENDING : UserSecurityService.STATE_ACTIVE;

        if (!UserSecurityService.STATE_ACTIVE.equals(userState) && appType == null) {
            throw new InvalidArgumentsException("params : appType are incorrect values");
        }

        if (listener != null) {
            LOG.debug("Invoke Listener - PreProcess : {}", ACTION_SIGNUP_NEW_USER);
            listener.preProcess(request, ACTION_SIGNUP_NEW_USER);
        }

        // Current user account (from access_token authen type
        final UserAccount parentUser = service.getUserAccountDetails(Helper.getCurrentUserId(request));

        // A current user id that resolves to no account stops the sign-up before anything is
        // created.
        if (null == parentUser) {
            throw new AuthenticationException("current user needs to authorize first");
        }

        final Locale locale = request.getLocale();

        final String hostName = String.format("%s://%s", request.getScheme(), request.getHeader("Host"));

        LOG.debug(" Language {} , servName {} ",locale.toString(),hostName);



        final AccessToken body = service.createNewUserNamePasswordAccount(loginName, password, parentUser, userState,
                locale.toString(), hostName , appType);

        // Re-reads the same setting as above, this time to add a confirmation notice to the
        // response.
        if (service.isActivatedNewAccountEnable()) {
            body.addExtraField("message", "Thanks registering with The Collection App." +
                    "A confirmation e-mail has been sent to you. Please click on the link in the email in order to complete your registration.");
        }

        if (listener != null) {
            LOG.debug("Invoke Listener - afterProcess : {}", ACTION_SIGNUP_NEW_USER);
            listener.afterProcess(request, body, ACTION_SIGNUP_NEW_USER);
        }

        // The cookie is written only when the service returned a token, and only after
        // afterProcess has run.
        if (body.getAccessToken() != null) {
            OAuth2Controller.populateAccessTokenCookie(supportCookie, response, body);
        }

        return body;
    }


    /**
     * Starts a password reset for the given username, with appType defaulting to 3 when not sent.
     * The reply text is fixed, and service errors propagate as exceptions.
     */
    @RequestMapping(value = "v1/user/resetpassword", method = RequestMethod.POST, params = {"username"})
    @Authorization(userRoles = "ROLE_USER_CREDENTIALS")
    @ResponseStatus(HttpStatus.OK)
    @RestReturn(highlightApiMessage = "resetpassword", value = JResult.class, entity = JResult.class, codes = @RestCodes(codes = "200,401,403,404,500"))
    public JResult resetPassword(final HttpServletRequest request,
                                 final @RequestParam String username,
                                 @RequestParam(required = false, defaultValue = "3") final Long appType
    ) {

        final Locale locale = request.getLocale();

        final String hostName = String.format("%s://%s", request.getScheme(), request.getHeader("Host"));


        if (listener != null) {
            listener.preProcess(request, ACTION_RESET_PASSWORD_REQUEST);
        }

        LOG.debug(" Language {} , servName {} ",locale.toString(),hostName);
        service.resetPassword(username, locale.toString(), hostName
                ,appType );

        if (listener != null) {
            // The username, not a service result, is handed to the listener as the result.
            listener.afterProcess(request, username, ACTION_RESET_PASSWORD_REQUEST);
        }

        return new JResult("Reset password link has been sent to your email." +
                "Please check your email for further instructions.");

    }

    /**
     * Completes a reset with the token and the new password; no listener hooks run on this path.
     */
    @RequestMapping(value = "v1/user/resetpasswordconfirm", method = RequestMethod.POST, params = {"resetPasswordToken", "newPassword"})
    @ResponseStatus(HttpStatus.OK)
    @Authorization(userRoles = "ROLE_USER")
    @RestReturn(highlightApiMessage = "resetpasswordconfirm", value = JResult.class, entity = JResult.class, codes = @RestCodes(codes = "200,400,401,403,404,500"))
    public JResult resetPasswordConfirm(HttpServletRequest request, final @RequestParam String resetPasswordToken, final @RequestParam String newPassword) {

        final String hostName = String.format("%s://%s", request.getScheme(), request.getHeader("Host"));

        service.resetPasswordConfirm(resetPasswordToken, newPassword, request.getLocale().toString(), hostName);

        return new JResult("The new password has been changed successfully.");

    }


    /**
     * Activates the account named by the token. Activation happens even when autoLogin is false;
     * in that case the service's token is discarded and null is returned.
     */
    @RequestMapping(value = "v1/user/activateconfirm", method = {RequestMethod.POST, RequestMethod.GET}, params = {"activateAccountToken"})
    @ResponseStatus(HttpStatus.OK)
    @Authorization(userRoles = {"ROLE_USER", "ROLE_ANONYMOUS"})
    @RestReturn(highlightApiMessage = "activate account confrimation", value = AccessToken.class, entity = AccessToken.class, codes = @RestCodes(codes = "200,400,404,403,500"))
    public AccessToken activateAccountconfirm(HttpServletRequest request,
                                              final HttpServletResponse response,
                                              final @RequestParam String activateAccountToken, @RequestParam(defaultValue = "true") final boolean autoLogin) {

        final String hostName = String.format("%s://%s", request.getScheme(), request.getHeader("Host"));


        AccessToken body = service.activateAccountByTokenAndSendNotification(activateAccountToken, request.getLocale().toString(), hostName );

        if (!autoLogin) {
            return null;
        }

        // Adds a success message to the returned token before the cookie is written.
        body.addExtraField("message", "Your account has been activated successfully.");

        if (body != null && body.getAccessToken() != null) {
            OAuth2Controller.populateAccessTokenCookie(supportCookie, response, body);
        }

        return body;
    }

    /**
     * GET on the same path as the POST confirmation, used to check whether a reset token is
     * usable. An unusable token raises BusinessException with code -107 rather than returning a
     * negative JResult.
     */
    @RequestMapping(value = "v1/user/resetpasswordconfirm", method = RequestMethod.GET, params = {"resetPasswordToken"})
    @ResponseStatus(HttpStatus.OK)
    @Authorization(userRoles = "ROLE_USER")
    @RestReturn(highlightApiMessage = "verify resetPasswordToken valid or not", value = JResult.class, entity = JResult.class, codes = @RestCodes(codes = "200,400,401,403,404,409,500"))
    public JResult isResetPasswordTokenAvailable(final @RequestParam String resetPasswordToken) {

        if (service.isResetPasswordTokenAvailable(resetPasswordToken)) {

            return new JResult("This reset password token is valid." +
                    "You can use this token to reset your password.");

        } else {
            throw new BusinessException("This reset password token is invalid or it is expired", -107);
        }
    }


    /**
     * Changes the current user's password, handing oldPassword to the service along with the new
     * one; the listener receives the user id as the result.
     */
    @RequestMapping(value = "v1/user/password", method = RequestMethod.POST, params = {"oldPassword", "newPassword"})
    @ResponseStatus(HttpStatus.OK)
    @Authorization(userRoles = "ROLE_USER_PWD")
    @RestReturn(highlightApiMessage = "update password", value = JResult.class, entity = JResult.class, codes = @RestCodes(codes = "200,400,401,403,404,500"))
    public JResult updateUserPassword(HttpServletRequest request,
                                      final @RequestParam String oldPassword, final @RequestParam String newPassword) {


        if (listener != null) {
            listener.preProcess(request, UPDATE_PASSWORD);
        }

        // The user id is taken from the request via Helper, not from a parameter.
        Long userId = Helper.getCurrentUserId(request);

        service.updateUserPassword(userId, oldPassword, newPassword);

        if (listener != null) {
            listener.afterProcess(request, userId, UPDATE_PASSWORD);
        }

        return new JResult("The new password has been changed successfully.");
    }


    /**
     * Returns the current user's stored account, with its roles replaced by those of the current
     * session.
     */
    @RequestMapping(value = "v1/user/me", method = RequestMethod.GET)
    @ResponseStatus(HttpStatus.OK)
    @Authorization(userRoles = "ROLE_USER")
    @RestReturn(highlightApiMessage = "getMe", value = UserAccount.class, entity = UserAccount.class, codes = @RestCodes(codes = "200,401,403,404,500"))
    public UserAccount getMe(HttpServletRequest request) {

        Long userId = Helper.getCurrentUserId(request);

        UserAccount userAccount = service.findExistingAccount(userId);
        //Fresh roles
        userAccount.setRoles(SecurityModule.getCurrentSession().getRoles());

        return userAccount;


    }

    /**
     * @param listener the listener to set
     */
    public void setListener(UserListener listener) {
        this.listener = listener;
    }


}
