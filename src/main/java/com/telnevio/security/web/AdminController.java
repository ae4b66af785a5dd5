package com.telnevio.security.web;

import com.telnevio.common.InvalidArgumentsException;
import com.telnevio.common.ObjectNotFoundException;
import com.telnevio.common.ResponseList;
import com.telnevio.security.annotation.Authorization;
import com.telnevio.security.domain.UserAccount;
import com.telnevio.security.service.UserSecurityService;
import com.wadpam.docrest.domain.RestCodes;
import com.wadpam.docrest.domain.RestReturn;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * This controller is for Administrator operations. It is meant only for admin and thus
 * marked with Authorization(Admin). The URLs here are all accessed by the
 * admin/oauth2/ path.
 *
 */
@RestController
@RequestMapping(value = "admin/oauth2", produces = {
        MediaType.APPLICATION_JSON_VALUE})
@Authorization(userRoles = {"ROLE_ADMIN", "ROLE_BACKOFFICE_ADMIN"})
@RestReturn
public class AdminController {

    // Action names passed to UserListener.afterProcess.
    public static final String CREATE_USER_ACTION = "CREATE_USER_ACTION";

    public static final String UPDATE_STATE_USER_ACTION = "UPDATE_STATE_USER_ACTION";

    // Upper bound on the page size a caller may request.
    private static final int PAGE_SIZE = 100;
    private static final Logger LOG = LoggerFactory.getLogger(AdminController.class);

    @Autowired
    private UserSecurityService service;

    // Optional hook set through setListener; null means no post-processing callback.
    private UserListener listener;

    /**
     * Method retrieves a specific user account details.
     *
     * @param userId the user account id
     * @return the retrieved user account details
     */
    @RequestMapping(value = "/v1/users/{userId}", method = RequestMethod.GET)
    @ResponseStatus(value = HttpStatus.OK)
    @RestReturn(value = UserAccount.class, entity = UserAccount.class, highlightApiMessage = "get user details",
            codes = @RestCodes(codes = "200,401,403,404,500"))
    public UserAccount getUserDetails(
            @PathVariable Long userId) {

        UserAccount userAccount = service.getUserAccountDetails(userId);
        if (null == userAccount) {
            // A missing account is reported as not found instead of returning an empty body.
            throw new ObjectNotFoundException(String.format("User id [%s] not found.", userId));
        }
        return userAccount;
    }

    /**
     * Method retrieves the user accounts by page
     *
     * @return the retrieved Page of user account
     */
    @RequestMapping(value = "/v1/users", method = RequestMethod.GET)
    @ResponseStatus(value = HttpStatus.OK)
    @RestReturn(value = ResponseList.class, entity = UserAccount.class, supportsClassParams = true, highlightApiMessage = "get users by page",
            codes = @RestCodes(codes = "200,400,401,403,404,500"))
    public ResponseList<UserAccount> getUsersByPage(@RequestParam(required = false) Long type,
                                                    @RequestParam(required = false, defaultValue = "20") int limit,
                                                    @RequestParam(required = false) String cursor) {
        // Checked before the service call so an out-of-range limit fails with
        // InvalidArgumentsException.
        validatePageSize(limit);
        return service.getUserAccountsByType(type, limit, cursor);
    }


    /**
     * Method sets the user state
     *
     * @param request http servlet request
     * @param userId  the user account id
     * @param state   the user account state
     * @return A {@link JResult}
     */
    @RequestMapping(value = "/v1/users/{userId}/state", method = RequestMethod.POST, params = "state")
    @ResponseStatus(value = HttpStatus.OK)
    @RestReturn(value = JResult.class, entity = JResult.class, highlightApiMessage = "update user state",
            codes = @RestCodes(codes = "200,400,401,404,500"))
    public JResult updateUserState(HttpServletRequest request,
                                   @PathVariable Long userId,
                                   @RequestParam Long state) {
        // The acting user id comes from the request attribute set by the security layer;
        // getCurrentUserId returns -1 when that attribute is absent or not numeric.
        Long userIdFrom = Helper.getCurrentUserId(request);
        service.updateUserState(userIdFrom, userId, state);

        return new JResult("The user state has been updated successfully!");
    }


    /**
     * Method update a specific user account's roles.
     *
     * @param request the http servlet request
     * @param userId  the user account id
     * @param roles   the roles to be assigned to the user
     * @return A {@link JResult}
     */
    @RequestMapping(value = "/v1/users/{userId}/roles", method = RequestMethod.POST)
    @ResponseStatus(value = HttpStatus.OK)
    @RestReturn(value = JResult.class, entity = JResult.class, highlightApiMessage = "Update an user roles",
            codes = @RestCodes(codes = "200,400,401,403,404,500"))
    public JResult updateUserRoles(HttpServletRequest request,
                                   @PathVariable Long userId,
                                   @RequestParam(value = "roles[]") String[] roles) {
        Long currentUserId = Helper.getCurrentUserId(request);
        service.updateUserRoles(currentUserId, userId, Arrays.asList(roles));
        // The listener runs only after the role update returned without throwing.
        if (listener != null) {
            LOG.debug("Invoke Listener - afterProcess : UPDATE_STATE_USER_ACTION");
            // The role update reports UPDATE_STATE_USER_ACTION to the listener.
            listener.afterProcess(request, userId, UPDATE_STATE_USER_ACTION);
        }
        return new JResult("The user Role has been updated successfully!");
    }

    /**
     * Method create a user account with type client credentials.
     *
     * @param request         the http servlet request
     * @param clientId        the client id
     * @param clientSecret    the client secret
     * @param type            the user type
     * @param expirePolicy    the password expiration policy
     * @param expireInSeconds the number of seconds to expire the password
     * @return A {@link JResult}
     */
    @RequestMapping(value = "/v1/user", method = RequestMethod.POST, params = "type=client_credentials")
    @ResponseStatus(value = HttpStatus.OK)
    @RestReturn(value = JResult.class, entity = JResult.class, highlightApiMessage = "create user type client credentials",
            codes = @RestCodes(codes = "200,400,401,403,404,500"))
    public JResult createUserTypeClientCredentials(HttpServletRequest request,
                                                   @RequestParam String clientId,
                                                   @RequestParam String clientSecret,
                                                   @RequestParam String type,
                                                   @RequestParam Long expirePolicy,
                                                   @RequestParam Long expireInSeconds) {

        // The current user becomes the parent of the new client-credentials account.
        Long parentId = Helper.getCurrentUserId(request);
        // The type parameter is not forwarded; the endpoint is selected only by the
        // type=client_credentials request parameter.
        service.createUserTypeClientCredentials(parentId, clientId, clientSecret, expirePolicy, expireInSeconds);
        return new JResult(String.format("The user type client credentails [%s] is created successfully!", clientId));
    }

    /**
     * Validates the given page size is not above {@link #PAGE_SIZE}.
     *
     * @param limit the given page size
     * @throws InvalidArgumentsException Page size isn't in range.
     */
    public static void validatePageSize(int limit) {
        // Accepts 1 to 100 inclusive; e.g. 101 or 0 throws.
        if (limit > PAGE_SIZE || limit < 1) {
            throw new InvalidArgumentsException(String.format("Page size should be in range [1-%s] ",
                    PAGE_SIZE));
        }
    }

    public void setListener(UserListener listener) {
        this.listener = listener;
    }
}
