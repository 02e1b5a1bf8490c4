/*
 * Checked exception for synchronization failures that can carry, besides the usual message or
 * cause, a stack trace already rendered as text, which getStackTraceString returns.
 */
package com.cyderex.ide.ui.dbsync;

public class DBSyncException extends Exception {

	private static final long serialVersionUID = 1L;
    
	/**
	 * Null unless the message-plus-stack-trace constructor was used.
	 */
	private String stackTrace;
	
    public DBSyncException() {
        super();
    }

    public DBSyncException(String message) {
        super(message);
    }
    
    public DBSyncException(String message, String stackTrace) {
        super(message);
        this.stackTrace = stackTrace;
    }

    public DBSyncException(Throwable cause) {
        super(cause);
    }

    public DBSyncException(String message, Throwable cause) {
        super(message, cause);
    }

    public String getStackTraceString() {
    	return stackTrace;
    }
}
