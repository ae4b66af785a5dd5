/*
 * Unchecked exception built with or without a message; it holds no cause.
 */
package com.telnevio.common;

@SuppressWarnings("serial")
public class ObjectNotFoundException extends RuntimeException {

  public ObjectNotFoundException() {
  }

  public ObjectNotFoundException(String msg) {
    super(msg);
  }

}
