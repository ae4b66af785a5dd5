package com.telnevio.common;

/**
 * Unchecked; a request that breaks a business rule, with a code.
 */
@SuppressWarnings("serial")
public class BusinessException extends RuntimeException {

  /**
   * UserSecurityService passes negative codes here, such as -100 and -107.
   */
  private final int code;

  public BusinessException(String msg, int code) {
    super(msg);
    this.code = code;
  }

  public int getCode() {
    return code;
  }

}
