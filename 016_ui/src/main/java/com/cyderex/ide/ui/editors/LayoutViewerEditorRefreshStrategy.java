/*
 * Editor refresh strategy that ignores model change events: the graph refresh does nothing, and
 * refreshTitle returns false for every change target and event.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.ui.editors.AbstractEditorRefreshStrategy;
import com.cyderex.commons.mf.ui.editors.MFRefreshHandler;

import org.eclipse.gef.GraphicalEditPart;

public final class LayoutViewerEditorRefreshStrategy extends AbstractEditorRefreshStrategy {

	@Override
	public void refresh(MFElementChangedEvent event, MFRefreshHandler<Object, GraphicalEditPart> refreshHandler) {
		// do nothing on purpose
	}
	
	@Override
	public boolean refreshTitle(IMFElement changeTarget, MFElementChangedEvent event) {
		return false;
	}
}
