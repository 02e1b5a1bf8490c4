package com.cyderex.commons.mf.ui.editors;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.ReconnectRequest;

import com.cyderex.commons.mf.ui.editpolicies.MFLayoutEditPolicy;
import com.cyderex.commons.mf.ui.figures.IMFFigure;

/** How an element type is drawn as a connection, and how its ends are moved. */
public interface IMFGraphConnectionConfig {

	/** The attribute that keeps the bendpoints of the connection. */
	String getBendpointsQualifiedName();

	boolean isBendpointsEnabled();

	IMFFigure createFigure();

	IMFDoubleClickHandler.IMFGraphConnectionDoubleClickHandler getDoubleClickHandler();

	Command getReconnectSourceCommand(ReconnectRequest request);

	Command getReconnectTargetCommand(ReconnectRequest request);

	MFLayoutEditPolicy createLayoutEditPolicy();
}
