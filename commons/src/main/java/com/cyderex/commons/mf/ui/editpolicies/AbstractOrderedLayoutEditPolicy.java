package com.cyderex.commons.mf.ui.editpolicies;

import java.util.List;

import org.eclipse.gef.EditPart;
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
