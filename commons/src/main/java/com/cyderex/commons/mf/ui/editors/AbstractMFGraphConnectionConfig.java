/*
 * Holds a connection's bendpoint attribute name and whether bendpoints are on, both fixed at
 * construction. Every other hook answers null, so a subclass overrides only what its connection
 * type needs.
 */
package com.cyderex.commons.mf.ui.editors;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.ReconnectRequest;

import com.cyderex.commons.mf.ui.editpolicies.MFLayoutEditPolicy;

/** A connection configuration: bendpoints in an attribute, no reconnection unless overridden. */
public abstract class AbstractMFGraphConnectionConfig implements IMFGraphConnectionConfig {

	private final String bendpointsQualifiedName;

	private final boolean bendpointsEnabled;

	public AbstractMFGraphConnectionConfig(String bendpointsQualifiedName, boolean bendpointsEnabled) {
		this.bendpointsQualifiedName = bendpointsQualifiedName;
		this.bendpointsEnabled = bendpointsEnabled;
	}

	public String getBendpointsQualifiedName() {
		return bendpointsQualifiedName;
	}

	public boolean isBendpointsEnabled() {
		return bendpointsEnabled;
	}

	public IMFDoubleClickHandler.IMFGraphConnectionDoubleClickHandler getDoubleClickHandler() {
		return null;
	}

	/**
	 * Null for both reconnect ends means this base offers no command to move either end of a
	 * connection.
	 */
	public Command getReconnectSourceCommand(ReconnectRequest request) {
		return null;
	}

	public Command getReconnectTargetCommand(ReconnectRequest request) {
		return null;
	}

	public MFLayoutEditPolicy createLayoutEditPolicy() {
		return null;
	}
}
