/*
 * Defines the undoable command for moving the source end of a success flow to another element,
 * labelled with the success flow's generic display name, which rejects the reconnection whenever
 * AddSuccessFlowCommand.canConnect refuses the resulting pair.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.ISuccessFlow;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.eclipse.gef.requests.ReconnectRequest;

public final class ReconnectSuccessFlowSourceCommand extends AbstractReconnectActionFlowSourceCommand {
    public ReconnectSuccessFlowSourceCommand(final ReconnectRequest request) {
        super(request);
        setLabel("Reconnect " + WebMLElementLabelProvider.getGenericText(ISuccessFlow.class));
    }

    @Override
    protected boolean doIsInvalidTarget() {
        final IMFElement sourceModel = getConnectorSource();
        final IMFElement targetModel = getConnectorTarget();
        // The same check as for adding a success flow decides validity; the source variant passes
        // true here where the target variant passes false.
        return !AddSuccessFlowCommand.canConnect(sourceModel, targetModel, true);
    }
}
