/*
 * Reconnects the target end of an association by passing false to the shared reconnect command.
 */
package com.cyderex.ide.ui.commands;

import org.eclipse.gef.requests.ReconnectRequest;

public class ReconnectAssociationTargetCommand extends AbstractReconnectAssociationCommand {

	public ReconnectAssociationTargetCommand(ReconnectRequest request) {
		super(request, false);
	}
}
