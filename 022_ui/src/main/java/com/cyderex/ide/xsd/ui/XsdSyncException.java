/*
 * Checked exception for XSD synchronization failures. Besides the usual message or cause, it can
 * carry a stack trace already flattened to text, which getStackTraceString returns.
 */
package com.cyderex.ide.xsd.ui;

public class XsdSyncException extends Exception {

    private static final long serialVersionUID = 1L;
    /**
     * Set only by the (message, stackTrace) constructor and null for every other constructor.
     */
    private String stackTrace;

    public XsdSyncException() {
        super();
    }

    /**
     * @param message
     */
    public XsdSyncException(String message) {
        super(message);
    }

    /**
     * @param message
     * @param stackTrace
     */
    public XsdSyncException(String message, String stackTrace) {
        super(message);
        this.stackTrace = stackTrace;
    }

    /**
     * @param cause
     */
    public XsdSyncException(Throwable cause) {
        super(cause);
    }

    /**
     * @param message
     * @param cause
     */
    public XsdSyncException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @return stack trace message
     */
    public String getStackTraceString() {
        return stackTrace;
    }

}
