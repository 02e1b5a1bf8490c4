/*
 * Reconnects the source end of an association by passing true to the shared reconnect command.
 */
package com.cyderex.ide.ui.commands;

import org.eclipse.gef.requests.ReconnectRequest;

public class ReconnectAssociationSourceCommand extends AbstractReconnectAssociationCommand {

	public ReconnectAssociationSourceCommand(ReconnectRequest request) {
		super(request, true);
	}

}
