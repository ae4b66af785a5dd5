/*
 * Unchecked exception that carries only a caller-supplied message, with no cause.
 */
package com.telnevio.common;

@SuppressWarnings("serial")
public class InvalidArgumentsException extends RuntimeException {

  public InvalidArgumentsException(String msg) {
    super(msg);
  }

}
