package com.cyderex.debug.protocol;

/** Server: an error in the application; a notification is shown to the user. */
public class ErrorMessage extends AbstractDebugMessage {

	private static final long serialVersionUID = 1L;

	private final String message;
	private final boolean recoverable;
	private final boolean notification;

	public ErrorMessage(String message, boolean recoverable, boolean notification) {
		this.message = message;
		this.recoverable = recoverable;
		this.notification = notification;
	}

	public String getMessage() {
		return message;
	}

	public boolean isRecoverable() {
		return recoverable;
	}

	public boolean isNotification() {
		return notification;
	}
}
