package com.cyderex.ide.store.core;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * The Exception thrown by CydeRex Store during operations
 */
public final class StoreException extends Exception {

  private static final long serialVersionUID = -4440725104151439621L;

  /**
   * Stack trace supplied as text. When set, it replaces the frames in both printStackTrace
   * overloads.
   */
  private String stackTrace;

  /**
   * Constructs a new exception with {@code null} as its detail message. The
   * cause is not initialized, and may subsequently be initialized by a call to
   * {@link #initCause}.
   */
  public StoreException() {
    super();
  }

  /**
   * Constructs a new exception with the specified detail message. The cause is
   * not initialized, and may subsequently be initialized by a call to
   * {@link #initCause}.
   * 
   * @param message
   *          the detail message. The detail message is saved for later
   *          retrieval by the {@link #getMessage()} method.
   */
  public StoreException(String message) {
    super(message);
  }

  /**
   * Constructs a new exception with the specified cause and a detail message of
   * {@code (cause==null ? null : cause.toString())} (which typically contains
   * the class and detail message of {@code cause}). This constructor is useful
   * for exceptions that are little more than wrappers for other throwables (for
   * example, {@link PrivilegedActionException}).
   * 
   * @param cause
   *          the cause (which is saved for later retrieval by the
   *          {@link #getCause()} method). (A {@code null} value is permitted,
   *          and indicates that the cause is nonexistent or unknown.)
   */
  public StoreException(Throwable cause) {
    super(cause);
  }

  /**
   * Constructs a new exception with the specified detail message and cause.
   * <p>
   * Note that the detail message associated with {@code cause} is <i>not</i>
   * automatically incorporated into this exception's detail message.
   * 
   * @param message
   *          the detail message. The detail message is saved for later
   *          retrieval by the {@link #getMessage()} method.
   * @param cause
   *          the cause (which is saved for later retrieval by the
   *          {@link #getCause()} method). (A {@code null} value is permitted,
   *          and indicates that the cause is nonexistent or unknown.)
   */
  public StoreException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Constructs a new exception with the specified detail message and stack
   * trace.
   * <p>
   *
   * @param message
   *          the detail message. The detail message is saved for later
   *          retrieval by the {@link #getMessage()} method.
   * @param stackTrace
   *          the stack trace.
   */
  public StoreException(String message, String stackTrace) {
    // The cause stays uninitialized here; only the message and the text trace are stored.
    super(message);
    this.stackTrace = stackTrace;
  }

  /**
   * The supplied text is printed verbatim, without causes or suppressed exceptions, and no newline
   * is added. Locking the stream keeps the output from interleaving with other writers, as
   * Throwable's own printing does.
   */
  @Override
  public void printStackTrace(PrintStream s) {
    if (stackTrace != null) {
      synchronized (s) {
        s.print(this.stackTrace);
      }
    } else {
      super.printStackTrace(s);
    }
  }

  /**
   * Same behaviour as the PrintStream overload, for writers.
   */
  @Override
  public void printStackTrace(PrintWriter pw) {
    if (stackTrace != null) {
      synchronized (pw) {
        pw.print(this.stackTrace);
      }
    } else {
      super.printStackTrace(pw);
    }
  }

}
