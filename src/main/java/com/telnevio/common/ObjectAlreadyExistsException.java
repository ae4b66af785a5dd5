/*
 * Unchecked exception built with or without a message; it holds no cause.
 */
package com.telnevio.common;

@SuppressWarnings("serial")
public class ObjectAlreadyExistsException extends RuntimeException {

  public ObjectAlreadyExistsException() {
  }

  public ObjectAlreadyExistsException(String msg) {
    super(msg);
  }

}
