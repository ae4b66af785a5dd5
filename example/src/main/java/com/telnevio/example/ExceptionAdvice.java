/*
 * Turns the listed unchecked exceptions thrown while serving a request into a JSON JResult that
 * carries the exception message, with one HTTP status per family: 401, 403, 400, 404, 409 and 429.
 * Each handler only picks the status and delegates to answer. Exceptions of other types are not
 * handled here and reach Spring's default handling.
 */
package com.telnevio.example;

import com.telnevio.common.AuthenticationException;
import com.telnevio.common.AuthorizationException;
import com.telnevio.common.BusinessException;
import com.telnevio.common.InvalidArgumentsException;
import com.telnevio.common.MaximumRequestsLimitException;
import com.telnevio.common.ObjectAlreadyExistsException;
import com.telnevio.common.ObjectNotFoundException;
import com.telnevio.common.ObjectStateChangedSinceLastRequestException;
import com.telnevio.security.web.JResult;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * The module's exceptions, answered with their message and the status the endpoints document.
 */
@RestControllerAdvice
public class ExceptionAdvice {

    @ExceptionHandler(AuthenticationException.class)
    public ResponseEntity<JResult> unauthorized(RuntimeException e) {
        return answer(HttpStatus.UNAUTHORIZED, e);
    }

    @ExceptionHandler(AuthorizationException.class)
    public ResponseEntity<JResult> forbidden(RuntimeException e) {
        return answer(HttpStatus.FORBIDDEN, e);
    }

    @ExceptionHandler({ InvalidArgumentsException.class, BusinessException.class })
    public ResponseEntity<JResult> badRequest(RuntimeException e) {
        // Malformed input and broken business rules share 400; a BusinessException's code is not
        // put in the body.
        return answer(HttpStatus.BAD_REQUEST, e);
    }

    @ExceptionHandler(ObjectNotFoundException.class)
    public ResponseEntity<JResult> notFound(RuntimeException e) {
        return answer(HttpStatus.NOT_FOUND, e);
    }

    @ExceptionHandler({ ObjectAlreadyExistsException.class, ObjectStateChangedSinceLastRequestException.class })
    public ResponseEntity<JResult> conflict(RuntimeException e) {
        // Duplicates and changes made by someone else since the caller's read both answer 409.
        return answer(HttpStatus.CONFLICT, e);
    }

    @ExceptionHandler(MaximumRequestsLimitException.class)
    public ResponseEntity<JResult> tooManyRequests(RuntimeException e) {
        return answer(HttpStatus.TOO_MANY_REQUESTS, e);
    }

    private static ResponseEntity<JResult> answer(HttpStatus status, RuntimeException e) {
        // Only the message reaches the client, and a null message is passed to JResult as it is.
        return new ResponseEntity<JResult>(new JResult(e.getMessage()), status);
    }
}
