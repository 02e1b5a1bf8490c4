/*
 * refresh is final and goes through refreshOutline to doRefreshOutline, so subclasses can wrap or
 * replace the pass at either level while the entry point stays fixed.
 */
package com.cyderex.commons.mf.ui.editors;

import org.eclipse.gef.EditPart;

import com.cyderex.commons.mf.IMFElementDelta;
import com.cyderex.commons.mf.MFElementChangedEvent;

/** An outline refresh strategy: changed items, and the parents of added or removed ones. */
public abstract class AbstractOutlineRefreshStrategy implements IMFOutlineRefreshStrategy {

	public final void refresh(MFElementChangedEvent event, MFRefreshHandler<Object, EditPart> handler) {
		refreshOutline(event, handler);
	}

	protected void refreshOutline(MFElementChangedEvent event, MFRefreshHandler<Object, EditPart> handler) {
		doRefreshOutline(event, handler);
	}

	protected void doRefreshOutline(MFElementChangedEvent event, MFRefreshHandler<Object, EditPart> handler) {
		for (IMFElementDelta delta : event.getDeltas()) {
			handler.prepareToRefresh(delta.getElement());
			// Kinds is a bit set, so an ADDED or REMOVED bit, alone or with others, also refreshes
			// the parent, whose child list changed.
			if ((delta.getKinds() & (IMFElementDelta.ADDED | IMFElementDelta.REMOVED)) != 0) {
				handler.prepareToRefreshParent(delta);
			}
		}
	}
}
