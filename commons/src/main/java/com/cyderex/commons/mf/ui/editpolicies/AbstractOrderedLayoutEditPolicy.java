package com.cyderex.commons.mf.ui.editpolicies;

import java.util.List;

import org.eclipse.draw2d.LayoutManager;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.FlowLayoutEditPolicy;

import com.cyderex.commons.mf.IMFElement;

/** An ordered (flow) layout of model children; adding and moving are left to subclasses. */
public abstract class AbstractOrderedLayoutEditPolicy extends FlowLayoutEditPolicy implements MFLayoutEditPolicy {

	public CustomTargetPartProvider getCustomTargetPartProvider() {
		return null;
	}

	/** The model element in front of which a drop at the request's location inserts, or null. */
	protected IMFElement getNextSibling(Request request) {
		EditPart after = getInsertionReference(request);
		return after != null && after.getModel() instanceof IMFElement ? (IMFElement) after.getModel() : null;
	}

	/** The orientation of the content pane's layout: a ToolbarLayout's as well as a FlowLayout's. */
	@Override
	protected boolean isHorizontal() {
		LayoutManager layout = ((GraphicalEditPart) getHost()).getContentPane().getLayoutManager();
		return layout instanceof ToolbarLayout ? ((ToolbarLayout) layout).isHorizontal() : super.isHorizontal();
	}

	@Override
	protected Command createAddCommand(EditPart child, EditPart after) {
		return null;
	}

	@Override
	protected Command createMoveChildCommand(EditPart child, EditPart after) {
		return null;
	}

	@SuppressWarnings("unchecked")
	protected List<EditPart> getHostChildren() {
		return getHost().getChildren();
	}
}
