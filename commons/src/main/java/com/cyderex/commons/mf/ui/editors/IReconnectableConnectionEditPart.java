package com.cyderex.commons.mf.ui.editors;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.ReconnectRequest;

/** A connection part that builds the commands moving its own ends (asked by the layout policy of the new end's owner). */
public interface IReconnectableConnectionEditPart {

	Command getReconnectSourceCommand(ReconnectRequest request);

	Command getReconnectTargetCommand(ReconnectRequest request);
}
