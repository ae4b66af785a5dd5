package com.telnevio.common;

/**
 * Unchecked; the caller could not be authenticated, with an optional message and code.
 */
@SuppressWarnings("serial")
public class AuthenticationException extends RuntimeException {

  /**
   * Stays 0 when the constructor is given no code.
   */
  private int code;

  public AuthenticationException() {
  }

  public AuthenticationException(String msg) {
    super(msg);
  }

  public AuthenticationException(String msg, int code) {
    super(msg);
    this.code = code;
  }

  public int getCode() {
    return code;
  }

}
