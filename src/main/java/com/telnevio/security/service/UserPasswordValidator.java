/*
 * Checks a password and returns a list of validation errors.
 */
package com.telnevio.security.service;

import java.util.List;

public interface UserPasswordValidator {

    public List<ErrorValidation> validate(String password);

}
