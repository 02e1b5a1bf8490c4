package com.cyderex.ide.ui.dbsync.thread;

import com.cyderex.commons.net.EventSocketServer;

/**
 * Listens on a loopback port for the progress lines of the SQL Ant script (the same event
 * protocol as EventSocketServer) and hands each message, whatever its level, to
 * {@link #incomingMessage(String)}.
 */
public abstract class ServerSocketThread extends EventSocketServer {

	public abstract void incomingMessage(String message);

	@Override
	public void debugMessage(String message) {
		incomingMessage(message);
	}

	@Override
	public void infoMessage(String message) {
		incomingMessage(message);
	}

	@Override
	public void warningMessage(String message) {
		incomingMessage(message);
	}

	@Override
	public void errorMessage(String message) {
		incomingMessage(message);
	}
}
