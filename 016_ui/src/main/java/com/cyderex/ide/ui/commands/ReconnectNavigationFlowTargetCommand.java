/*
 * Command that moves the target end of a navigation flow, adding only a label and a validity test
 * to the base target-reconnect command.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.eclipse.gef.requests.ReconnectRequest;

public final class ReconnectNavigationFlowTargetCommand extends AbstractWebMLReconnectTargetCommand {
    public ReconnectNavigationFlowTargetCommand( ReconnectRequest rq) {
        super(rq);
        
        setLabel("Reconnect " + WebMLElementLabelProvider.getGenericText(INavigationFlow.class));			  //$NON-NLS-1$
    }

    /**
     * Invalid exactly when AddNavigationFlowCommand.canConnect refuses the current source and the
     * new target, called with false as its last argument, unlike the source-side command.
     */
    protected boolean doIsInvalidTarget() {
        IMFElement sourceModel = getConnectorSource();
        IMFElement targetModel = getConnectorTarget();
        
        if (!AddNavigationFlowCommand.canConnect(sourceModel, targetModel, false)) {
            return true;
        }
        
        return false;
    }
    
    
}
