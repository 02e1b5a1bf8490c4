/*
 * XY layout policy for domain models that gives every child a non-resizable policy. For graphical
 * children, the move handle takes its border provider from this layout's border-figure provider
 * policy; other children get the plain non-resizable policy.
 */
package com.cyderex.ide.ui.editpolicies;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.IMFGraphNodeConfig;
import com.cyderex.commons.mf.ui.editpolicies.MFMoveHandle;
import com.cyderex.commons.mf.ui.editpolicies.MFNonResizableEditPolicy;

import java.util.Map;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editpolicies.NonResizableEditPolicy;

public final class DomainModelXYLayoutEditPolicy
        extends
            WebMLXYLayoutEditPolicy {

    public DomainModelXYLayoutEditPolicy(
            Map<Class<? extends IMFElement>, IMFGraphNodeConfig> nodeConfigs) {
        super(nodeConfigs);
    }

    @Override
    protected final EditPolicy createChildEditPolicy(final EditPart child) {
        NonResizableEditPolicy editPolicy = null;
        if (child instanceof GraphicalEditPart) {
            // Captured as final so the anonymous policy below can use the child when its move
            // handle is built.
            final GraphicalEditPart grEditPart = (GraphicalEditPart) child;
            editPolicy = new MFNonResizableEditPolicy() {
                protected MFMoveHandle.MFMoveHandleBorderProvider getMFMoveHandleBorderProvider() {
                    // The outer-class qualifier makes the provider come from this layout policy,
                    // not from the child policy, and it is passed along with the child part.
                    return getMFMoveHandleBorderProvider(
                            DomainModelXYLayoutEditPolicy.this.getBorderFigureProviderEditPolicy(), grEditPart);
                }
            };
        } else {
            // Non-graphical children get MFNonResizableEditPolicy without the overridden border
            // provider.
            editPolicy = new MFNonResizableEditPolicy();
        }
        return editPolicy;

    }

}
