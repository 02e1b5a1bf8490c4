/*
 * Ends a session from the application side, giving the reason so the client can tell a request
 * from a stop, shutdown or takeover.
 */
package com.cyderex.debug.protocol;

import com.cyderex.debug.profile.DisconnectReason;

/** Server: the session ends. */
public class DisconnectMessage extends AbstractDebugMessage {

	private static final long serialVersionUID = 1L;

	private final DisconnectReason reason;

	public DisconnectMessage(DisconnectReason reason) {
		this.reason = reason;
	}

	public DisconnectReason getReason() {
		return reason;
	}
}
