/*
 * Builds the undoable command that moves the source end of an error flow. It is labelled with the
 * generic error-flow name and rejects any new source that AddErrorFlowCommand.canConnect refuses.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IErrorFlow;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.eclipse.gef.requests.ReconnectRequest;

public final class ReconnectErrorFlowSourceCommand extends AbstractReconnectActionFlowSourceCommand {

    public ReconnectErrorFlowSourceCommand(ReconnectRequest rq) {
        super(rq);

        setLabel("Reconnect " + WebMLElementLabelProvider.getGenericText(IErrorFlow.class));         //$NON-NLS-1$
    }

    /**
     * Returns true, meaning invalid, exactly when canConnect refuses the new source and the
     * current target. It passes true as the last argument, where the target-side command passes
     * false.
     */
    protected boolean doIsInvalidTarget() {
        IMFElement sourceModel = getConnectorSource();
        IMFElement targetModel = getConnectorTarget();
        
        if (!AddErrorFlowCommand.canConnect(sourceModel, targetModel, true)) {
            return true;
        }   
        
        return false;
    }
    
}
