package com.cyderex.commons.mf.ui.editors;

import org.eclipse.gef.EditPart;

import com.cyderex.commons.mf.MFElementChangedEvent;

/** Which items of a graph editor's outline a model change makes stale. */
public interface IMFOutlineRefreshStrategy {

	void refresh(MFElementChangedEvent event, MFRefreshHandler<Object, EditPart> handler);
}
