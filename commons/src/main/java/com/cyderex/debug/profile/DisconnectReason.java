package com.cyderex.debug.profile;

/** Why the application ends a debug session. */
public enum DisconnectReason {
	/** The client asked to disconnect. */
	CLIENT_REQUEST,
	/** The web application is stopped or reloaded. */
	APPLICATION_STOPPED,
	/** The whole web container shuts down (it may come back: the client tries to reconnect). */
	CONTAINER_SHUTDOWN,
	/** Another client took over the session. */
	REPLACED
}
