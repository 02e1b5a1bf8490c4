/*
 * Lays out chains of operations by updating the coordinates of their links. An operation becomes a
 * chain start only if some incoming flow is an action flow, or an incoming operation flow comes
 * from an operation, or from a boundary element of one, in the same parent bag. From each start,
 * performChainLayout walks outgoing action flows depth-first into operations under the same parent
 * element. One visited set is shared across all starts, so each operation is handled once, and
 * every operation reached is then passed to removeNegativeCoordinates.
 */
package com.cyderex.ide.ui.formatter;

import com.google.common.collect.Sets;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.Flows;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IActionFlow;
import com.cyderex.ide.model.IBoundaryElement;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IGenericPage;
import com.cyderex.ide.model.IInteractionFlow;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IOperation;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IPluginComponentBag;
import com.cyderex.ide.model.IViewComponent;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class OperationsFormatter extends AbstractElementFormatter {

    public OperationsFormatter(Map<IMFElement, Node> nodeMap, Map<IMFElement, Edge> connectionMap) {
        super(nodeMap, connectionMap);
    }

    @Override
    protected void doLayout(IMFElement element) {
        Collection<IOperation> operations = WebModelHelper.getAllOperations(element);
        if (operations.isEmpty()) {
            return;
        }

        // cleaup operations considering only relevant ones
        Set<IOperation> filteredOperations = Sets.newHashSet();
        for (IOperation operation : operations) {
            // The bag is compared by identity with the parent bag of the source operation found
            // below.
            IPluginComponentBag<?> bag = operation.getParentBag();
            boolean accept = false;
            if (!accept) {
                for (IParameterFlow flow : Flows.getIncomingFlowsPhysically(operation)) {
                    if (flow instanceof IActionFlow) {
                        accept = true;
                        break;
                    }
                }
            }
            if (!accept) {
                for (IActionFlow actionFlow : getIncomingOperationFlows(operation)) {
                    Object sourceElement = actionFlow.getSourceElement();
                    if (sourceElement instanceof IBoundaryElement) {
                        // A flow that leaves a boundary element counts as coming from the element
                        // that contains it.
                        sourceElement = ((IBoundaryElement) sourceElement).getParentBoundaryElementsContainer();
                    }
                    if (sourceElement instanceof IOperation && ((IOperation) sourceElement).getParentBag() == bag) {
                        accept = true;
                        break;
                    }
                }
            }
            if (accept) {
                filteredOperations.add(operation);
            }
        }

        // actual layout
        Set<IMFElement> visitedUnits = new HashSet<>();
        // filteredOperations is a hash set, so the order in which chains start is not fixed;
        // operations already reached by an earlier chain are skipped.
        for (IOperation operation : filteredOperations) {
            if (!visitedUnits.contains(operation)) {
                performChainLayout(operation, visitedUnits);
            }
        }

        // visitedUnits also holds operations that were reached through a chain but did not pass
        // the filter.
        removeNegativeCoordinates(visitedUnits);
    }

    private void performChainLayout(IOperation operation, Set<IMFElement> visitedUnits) {
        if (visitedUnits.contains(operation)) {
            return;
        }
        visitedUnits.add(operation);
        // Only incoming interaction flows whose source is a view component or a page get their
        // coordinates updated; other incoming flows are skipped.
        for (IParameterFlow flow : Flows.getIncomingFlowsPhysically(operation)) {
            if (!(flow instanceof IInteractionFlow)) {
                continue;
            }
            IMFElement sourceElement = flow.getSourceElement();
            if (!(sourceElement instanceof IViewComponent) && !(sourceElement instanceof IGenericPage)) {
                continue;
            }
            linkProcessor.updateLinkSourceTargetCoordinates(flow);
        }

        // Every outgoing flow is updated, but only action flows can carry the chain on.
        for (IParameterFlow flow : Flows.getOutgoingFlowsLogically(operation)) {
            if (!(flow instanceof IActionFlow)) {
                linkProcessor.updateLinkSourceTargetCoordinates(flow);
                continue;
            }
            IMFElement target = flow.getTargetElement();
            linkProcessor.updateLinkSourceTargetCoordinates(flow);
            // The visited check at the top of the callee stops cycles, so a chain A to B to A ends
            // at the second A.
            if (followTarget(operation, target)) {
                performChainLayout((IOperation) target, visitedUnits);
            }
        }
    }

    private boolean followTarget(IOperation source, IMFElement target) {
        if (!(target instanceof IOperation)) {
            return false;
        }
        // Parents are compared by identity, so a chain never crosses into an operation under
        // another parent.
        if (source.getParentElement() == target.getParentElement()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean canBeApplied(IMFElement element) {
        // Refused for module views and domain models and accepted for every other element, null
        // included.
        if (element instanceof IModuleView || element instanceof IDomainModel) {
            return false;
        }
        return true;
    }
}
