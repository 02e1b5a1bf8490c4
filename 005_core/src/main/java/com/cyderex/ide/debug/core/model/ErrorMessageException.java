/*
 * Checked exception carrying an ErrorMessage's text plus its recoverable and notification flags as
 * public final fields.
 */
package com.cyderex.ide.debug.core.model;

import com.cyderex.debug.protocol.ErrorMessage;

public final class ErrorMessageException extends Exception {

  private static final long serialVersionUID = 7672498617852953126L;

  public final boolean isRecoverable;
  public final boolean isNotification;

  /**
   * Package-private, so only the model package can create it.
   */
  ErrorMessageException(ErrorMessage errorMessage) {
    super(errorMessage.getMessage());
    this.isRecoverable = errorMessage.isRecoverable();
    this.isNotification = errorMessage.isNotification();
  }
}
