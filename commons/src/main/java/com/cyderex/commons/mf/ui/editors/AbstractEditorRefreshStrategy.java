package com.cyderex.commons.mf.ui.editors;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFElementDelta;
import com.cyderex.commons.mf.MFElementChangedEvent;

/**
 * A refresh strategy that refreshes the changed elements and, for additions and removals, their
 * parents; the title follows the name of the shown element.
 */
public abstract class AbstractEditorRefreshStrategy implements IMFEditorRefreshStrategy {

	public void refresh(MFElementChangedEvent event, MFRefreshHandler<Object, GraphicalEditPart> handler) {
		doRefresh(event, handler);
	}

	protected void doRefresh(MFElementChangedEvent event, MFRefreshHandler<Object, GraphicalEditPart> handler) {
		for (IMFElementDelta delta : event.getDeltas()) {
			handler.prepareToRefresh(delta.getElement());
			if ((delta.getKinds() & (IMFElementDelta.ADDED | IMFElementDelta.REMOVED)) != 0) {
				handler.prepareToRefreshParent(delta);
			}
		}
	}

	/** Adjusts the layout constraint of a node's figure for the part of its parent (none by default). */
	public void updateConstraint(Rectangle rect, GraphicalEditPart graphicalNodeEditPart, GraphicalEditPart parentGraphicalEditPart) {
	}

	public boolean refreshTitle(IMFElement changeTarget, MFElementChangedEvent event) {
		IMFElementDelta delta = event.getDelta(changeTarget);
		return delta != null && delta.isAttributeChanged("name");
	}
}
