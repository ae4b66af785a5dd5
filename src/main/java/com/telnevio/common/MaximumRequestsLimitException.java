/*
 * Unchecked exception built with or without a message; it holds no cause.
 */
package com.telnevio.common;

@SuppressWarnings("serial")
public class MaximumRequestsLimitException extends RuntimeException {

  public MaximumRequestsLimitException() {
  }

  public MaximumRequestsLimitException(String msg) {
    super(msg);
  }

}
