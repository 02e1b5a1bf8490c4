/*
 * Reconnects the source end of a data flow, and labels the command with the generic data-flow
 * text.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.eclipse.gef.requests.ReconnectRequest;

public final class ReconnectDataFlowSourceCommand extends AbstractWebMLReconnectSourceCommand {

	public ReconnectDataFlowSourceCommand(ReconnectRequest request) {
		super(request);
		setLabel("Reconnect " + WebMLElementLabelProvider.getGenericText(IDataFlow.class));
	}

	/**
	 * The new endpoints are invalid when AddDataFlowCommand.canConnect rejects them; this source
	 * variant passes true.
	 */
	@Override
	protected boolean doIsInvalidTarget() {
		IMFElement sourceModel =  getConnectorSource();
		IMFElement targetModel = getConnectorTarget();
		return (!AddDataFlowCommand.canConnect(sourceModel, targetModel, true));
	}

}
