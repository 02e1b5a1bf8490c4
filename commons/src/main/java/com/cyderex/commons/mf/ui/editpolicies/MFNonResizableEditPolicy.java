package com.cyderex.commons.mf.ui.editpolicies;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.SharedCursors;
import org.eclipse.gef.editpolicies.NonResizableEditPolicy;
import org.eclipse.gef.handles.NonResizableHandleKit;
import org.eclipse.gef.tools.DragEditPartsTracker;
import org.eclipse.gef.tools.SelectEditPartTracker;

/**
 * Selection of a node that can be moved but not resized, drawn with an {@link MFMoveHandle}
 * (around the figure the border provider gives, if any) and the four corner handles.
 */
public class MFNonResizableEditPolicy extends NonResizableEditPolicy {

	/** What the move handle's border goes around; null: the host's figure. */
	protected MFMoveHandle.MFMoveHandleBorderProvider getMFMoveHandleBorderProvider() {
		return null;
	}

	/** The border provider asking the policy for the part's border figure; null without a policy. */
	protected static MFMoveHandle.MFMoveHandleBorderProvider getMFMoveHandleBorderProvider(
			final IBorderFigureProviderEditPolicy policy, final GraphicalEditPart part) {
		if (policy == null) {
			return null;
		}
		return () -> policy.getBorderFigure(part);
	}

	@Override
	protected List<?> createSelectionHandles() {
		GraphicalEditPart host = (GraphicalEditPart) getHost();
		List<Object> list = new ArrayList<Object>();
		MFMoveHandle handle = new MFMoveHandle(host, getMFMoveHandleBorderProvider());
		if (isDragAllowed()) {
			handle.setDragTracker(new DragEditPartsTracker(host));
			handle.setCursor(SharedCursors.SIZEALL);
			list.add(handle);
			NonResizableHandleKit.addCornerHandles(host, list);
		} else {
			handle.setDragTracker(new SelectEditPartTracker(host));
			handle.setCursor(SharedCursors.ARROW);
			list.add(handle);
			NonResizableHandleKit.addCornerHandles(host, list, new SelectEditPartTracker(host), SharedCursors.ARROW);
		}
		return list;
	}
}
