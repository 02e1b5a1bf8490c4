/*
 * Layout policy for boundary events that redirects where requests land. A reconnect of a
 * navigation flow's boundary source, when the reconnect command supports it, targets the graphical
 * part itself; every other request goes to the compartment's parent. The same command decides
 * whether target-connection feedback is forced, and the answer is false whenever a part or a model
 * has the wrong type.
 */
package com.cyderex.ide.ui.editpolicies;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editpolicies.DefaultLayoutEditPolicy;
import com.cyderex.commons.mf.ui.editpolicies.MFLayoutEditPolicy;
import com.cyderex.ide.ui.commands.ReconnectNavigationFlowBoundarySourceCommand;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;

public final class BoundaryEventEditPolicy extends DefaultLayoutEditPolicy {

    @Override
    public MFLayoutEditPolicy.CustomTargetPartProvider getCustomTargetPartProvider() {
        return CUSTOM_TARGET_PART_PROVIDER;
    }

    /**
     * One stateless provider, shared by every instance of this policy.
     */
    private static final MFLayoutEditPolicy.CustomTargetPartProvider CUSTOM_TARGET_PART_PROVIDER = new MFLayoutEditPolicy.CustomTargetPartProvider() {

        @Override
        public EditPart computeTargetPartByRequestType(Request request,
                GraphicalEditPart compartmentEditPart,
                GraphicalEditPart graphicalEditPart) {

            // The reconnect command decides support from the request and both parts; only then is
            // the event's own part the target.
            if (ReconnectNavigationFlowBoundarySourceCommand.support(request,
                    compartmentEditPart, graphicalEditPart)) {
                return graphicalEditPart;
            }
            // Any other request is handed up to the compartment's parent part.
            return compartmentEditPart.getParent();
        }

        @Override
        public boolean forceShowTargetConnectionFeedback(
                EditPart compartmentEditPart, EditPart ghostTarget) {

            // Both parts must be graphical and both models must be IMFElement; otherwise feedback
            // is not forced.
            if (compartmentEditPart instanceof GraphicalEditPart
                    && ghostTarget instanceof GraphicalEditPart) {

                Object elem1 = compartmentEditPart.getModel();
                Object elem2 = ghostTarget.getModel();
                if (elem1 instanceof IMFElement && elem2 instanceof IMFElement) {
                    return ReconnectNavigationFlowBoundarySourceCommand
                            .forceShowTargetConnectionFeedback(
                                    (IMFElement) elem1, (IMFElement) elem2);
                }
                return false;
            }
            return false;
        }

    };

}
