package com.cyderex.commons.mf.ui.editors;

import org.eclipse.gef.GraphicalEditPart;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFElementChangedEvent;

/** Which parts of a graph editor a model change makes stale. */
public interface IMFEditorRefreshStrategy {

	void refresh(MFElementChangedEvent event, MFRefreshHandler<Object, GraphicalEditPart> handler);

	/** Whether the editor's title shows the changed element and must be redrawn. */
	boolean refreshTitle(IMFElement changeTarget, MFElementChangedEvent event);
}
