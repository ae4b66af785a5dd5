/*
 * Turns any throwable into an unchecked one: wrap hands back runtime exceptions unchanged and puts
 * every other throwable inside a NestedException. That wrapper forwards its message, string form,
 * stack trace, printing and cause handling to the wrapped throwable, so logs show the original
 * exception rather than the wrapper.
 */
package com.telnevio.common;

import java.io.PrintStream;
import java.io.PrintWriter;

public final class NestedException extends RuntimeException {

  private static final long serialVersionUID = 3748359309977986845L;

  private Throwable rootException;

  /**
   * Private, so wrap is the only way to create one; wrap(null) builds a wrapper whose forwarding
   * methods all throw NullPointerException.
   */
  private NestedException(Throwable t) {
    this.rootException = t;
  }

  public static RuntimeException wrap(Throwable t) {
    RuntimeException e = null;
    if (t instanceof RuntimeException) {
      e = (RuntimeException) t;
    } else { // just wrap it
      e = new NestedException(t);
    }
    return e;
  }

  @Override
  public Throwable getCause() {
    // Returns the wrapped throwable's own cause, not the wrapped throwable, so the wrapper and its
    // target share one cause chain.
    return this.rootException.getCause();
  }

  @Override
  public String getLocalizedMessage() {
    return this.rootException.getLocalizedMessage();
  }

  @Override
  public String getMessage() {
    return this.rootException.getMessage();
  }

  @Override
  public StackTraceElement[] getStackTrace() {
    return this.rootException.getStackTrace();
  }

  @Override
  public Throwable initCause(Throwable cause) {
    // Sets the cause on the wrapped throwable and returns that throwable, not this wrapper.
    return this.rootException.initCause(cause);
  }

  @Override
  public void printStackTrace() {
    this.rootException.printStackTrace();
  }

  @Override
  public void printStackTrace(PrintStream s) {
    this.rootException.printStackTrace(s);
  }

  @Override
  public void printStackTrace(PrintWriter s) {
    this.rootException.printStackTrace(s);
  }

  @Override
  public void setStackTrace(StackTraceElement[] stackTrace) {
    this.rootException.setStackTrace(stackTrace);
  }

  @Override
  public String toString() {
    return this.rootException.toString();
  }

}
