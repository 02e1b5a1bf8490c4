package com.cyderex.commons.mf.ui.editors;

import org.eclipse.gef.ConnectionEditPart;

/** A double click on the connection does nothing (and is taken as handled). */
public class EmptyGraphConnectionDoubleClickHandler implements IMFDoubleClickHandler.IMFGraphConnectionDoubleClickHandler {

	public boolean handleDoubleClick(ConnectionEditPart editPart, IGraphConnectionRequest request) {
		return true;
	}
}
