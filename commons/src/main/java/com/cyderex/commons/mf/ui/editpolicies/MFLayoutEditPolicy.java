package com.cyderex.commons.mf.ui.editpolicies;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;

/** A layout policy of the graph editors; it may name another target for requests on compartments. */
public interface MFLayoutEditPolicy {

	/** Picks the edit part that takes a request made over a compartment of a node. */
	interface CustomTargetPartProvider {

		EditPart computeTargetPartByRequestType(Request request, GraphicalEditPart compartmentEditPart,
				GraphicalEditPart graphicalEditPart);

		/** Whether the compartment shows the target-connection feedback of a ghost target. */
		boolean forceShowTargetConnectionFeedback(EditPart compartmentEditPart, EditPart ghostTarget);
	}

	/** null when the default target applies. */
	CustomTargetPartProvider getCustomTargetPartProvider();

	/** The provider of the part's layout policy; null when it names none. */
	static CustomTargetPartProvider getCustomTargetPartProvider(EditPart part) {
		Object layout = part.getEditPolicy(org.eclipse.gef.EditPolicy.LAYOUT_ROLE);
		return layout instanceof MFLayoutEditPolicy ? ((MFLayoutEditPolicy) layout).getCustomTargetPartProvider() : null;
	}
}
