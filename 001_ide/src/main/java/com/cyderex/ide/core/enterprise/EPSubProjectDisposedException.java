/*
 * Unchecked exception with the four usual constructors, each passing its arguments straight to
 * RuntimeException, so callers need not declare it.
 */
package com.cyderex.ide.core.enterprise;

public class EPSubProjectDisposedException extends RuntimeException {

  private static final long serialVersionUID = -6840966041256933537L;
  
  public EPSubProjectDisposedException() {
    super();
  }
  
  public EPSubProjectDisposedException(final String message) {
    super(message);
  }
  
  public EPSubProjectDisposedException(final Throwable cause) {
    super(cause);
  }

  public EPSubProjectDisposedException(final String message, final Throwable cause) {
    super(message, cause);
  }

}
