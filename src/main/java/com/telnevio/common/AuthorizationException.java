package com.telnevio.common;

/**
 * Unchecked; the caller is known but not allowed to do this, with a code.
 */
@SuppressWarnings("serial")
public class AuthorizationException extends RuntimeException {

  /**
   * Fixed at construction; every constructor requires a code.
   */
  private final int code;

  public AuthorizationException(String msg, int code) {
    super(msg);
    this.code = code;
  }

  public int getCode() {
    return code;
  }

}
