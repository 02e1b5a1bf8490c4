package com.cyderex.ide.ui.editpolicies;

import com.cyderex.commons.mf.ui.editpolicies.DefaultGraphicalNodeEditPolicy;

/**
 * The connection policy of the nodes of the WebML graph editors: a flow drawn with a palette tool
 * starts on the node as source and completes on the node as target; moving an end of a flow
 * asks the flow's configuration for the reconnect command.
 */
public class WebMLGraphicalNodeEditPolicy extends DefaultGraphicalNodeEditPolicy {
}
