/*
 * Checked exception for mobile sync failures that can also carry a stack trace as plain text,
 * which getStackTraceString returns.
 */
package com.cyderex.ide.mobile.ui;

public class MobileSyncException extends Exception {

    private static final long serialVersionUID = 1L;
    
    /**
     * Set only by the (String, String) constructor; every other constructor leaves it null.
     */
    private String stackTrace;

    public MobileSyncException() {
        super();
    }

    public MobileSyncException(String message) {
        super(message);
    }
    
    public MobileSyncException(String message, String stackTrace) {
        super(message);
        this.stackTrace = stackTrace;
    }

    public MobileSyncException(Throwable cause) {
        super(cause);
    }

    public MobileSyncException(String message, Throwable cause) {
        super(message, cause);
    }

    public String getStackTraceString() {
        return stackTrace;
    }
}
