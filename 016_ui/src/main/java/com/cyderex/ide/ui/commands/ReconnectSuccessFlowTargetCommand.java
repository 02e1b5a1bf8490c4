/*
 * Defines the undoable command for moving the target end of a success flow to another element,
 * labelled like its source counterpart, which rejects the reconnection whenever
 * AddSuccessFlowCommand.canConnect refuses the resulting pair.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.ISuccessFlow;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.eclipse.gef.requests.ReconnectRequest;

public final class ReconnectSuccessFlowTargetCommand extends AbstractWebMLReconnectTargetCommand {
    public ReconnectSuccessFlowTargetCommand(ReconnectRequest request) {
        super(request);
        setLabel("Reconnect " + WebMLElementLabelProvider.getGenericText(ISuccessFlow.class));
    }

    @Override
    protected boolean doIsInvalidTarget() {
        final IMFElement sourceModel = getConnectorSource();
        final IMFElement targetModel = getConnectorTarget();
        // Differs from the source variant only in passing false as the third argument of
        // canConnect.
        return !AddSuccessFlowCommand.canConnect(sourceModel, targetModel, false);
    }
}
