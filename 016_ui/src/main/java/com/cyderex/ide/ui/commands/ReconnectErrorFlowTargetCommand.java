/*
 * Command that moves the target end of an error flow; it keeps the base target-reconnect behaviour
 * and adds only a label and a validity test.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IErrorFlow;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.eclipse.gef.requests.ReconnectRequest;

public final class ReconnectErrorFlowTargetCommand extends AbstractWebMLReconnectTargetCommand {
    public ReconnectErrorFlowTargetCommand(ReconnectRequest rq) {
        super(rq);
        
        setLabel("Reconnect " + WebMLElementLabelProvider.getGenericText(IErrorFlow.class));           //$NON-NLS-1$
    }

    /**
     * Invalid exactly when AddErrorFlowCommand.canConnect refuses the current source and the new
     * target, called with false as its last argument.
     */
    protected boolean doIsInvalidTarget() {
        IMFElement sourceModel = getConnectorSource();
        IMFElement targetModel = getConnectorTarget();
        
        if (!AddErrorFlowCommand.canConnect(sourceModel, targetModel, false)) {
            return true;
        }
        
        return false;
    }
}
