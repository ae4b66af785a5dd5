/*
 * Unchecked exception built with or without a message; it carries no cause or other state.
 */
package com.telnevio.common;

@SuppressWarnings("serial")
public class ObjectStateChangedSinceLastRequestException extends RuntimeException {

  public ObjectStateChangedSinceLastRequestException() {
  }

  public ObjectStateChangedSinceLastRequestException(String msg) {
    super(msg);
  }

}
