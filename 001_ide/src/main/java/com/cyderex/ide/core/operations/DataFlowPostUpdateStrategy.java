/*
 * Runs after a data flow changes. It removes the flow through undoable operations when its source
 * or target no longer fits the data-flow role, or when the shared parameter-flow check asks for
 * removal. Otherwise it returns null, meaning no follow-up operations.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.model.ISourceDataFlowElement;
import com.cyderex.ide.model.ITargetDataFlowElement;

public final class DataFlowPostUpdateStrategy extends
        AbstractParameterFlowPostUpdateStrategy<IDataFlow> {

    @Override
    RedoUndoOperations postUpdate(IDataFlow element, IMFRootElement rootElement) {
        if ( !isToBeRemove(element)) {
            return null;
        }

        RedoUndoOperations operations = new RedoUndoOperations();
        Operations.removeNode(element, operations, rootElement);

        return operations;
    }

    /**
     * A null source or target fails the instanceof test, so a flow with a missing end is always
     * marked for removal.
     */
    private static boolean isToBeRemove(IDataFlow element) {
        IMFElement source = element.getSourceElement();
        if ( !(source instanceof ISourceDataFlowElement)) {
            return true;
        }

        IMFElement target = element.getTargetElement();
        if ( !(target instanceof ITargetDataFlowElement)) {
            return true;
        }

        return isToBeRemoveParameterFlow(element);
    }

}
