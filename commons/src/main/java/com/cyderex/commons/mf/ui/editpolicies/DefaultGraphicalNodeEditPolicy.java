package com.cyderex.commons.mf.ui.editpolicies;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.GraphicalNodeEditPolicy;
import org.eclipse.gef.requests.CreateConnectionRequest;
import org.eclipse.gef.requests.ReconnectRequest;

import com.cyderex.commons.mf.ui.commands.ConnectionCommand;
import com.cyderex.commons.mf.ui.editors.DefaultGraphicalConnectionEditPart;

/**
 * Connection creation on a node: the connection command of the palette entry gets the node as
 * source on the first click and as target on the second.
 */
public class DefaultGraphicalNodeEditPolicy extends GraphicalNodeEditPolicy {

	/** A line border usable as a node's highlight or selection border. */
	private static final class MFLineBorder extends org.eclipse.draw2d.LineBorder
			implements com.cyderex.commons.mf.ui.borders.IMFBorder {

		MFLineBorder(org.eclipse.swt.graphics.Color color, int width) {
			super(color, width);
		}
	}

	/** The border of a node highlighted as a connection's possible end. */
	public static final com.cyderex.commons.mf.ui.borders.IMFBorder HIGHLIGHT_BORDER = new MFLineBorder(
			org.eclipse.draw2d.ColorConstants.orange, 2);

	/** The border of a selected node. */
	public static final com.cyderex.commons.mf.ui.borders.IMFBorder SELECTION_BORDER = new MFLineBorder(
			org.eclipse.draw2d.ColorConstants.blue, 1);

	@Override
	protected Command getConnectionCreateCommand(CreateConnectionRequest request) {
		if (!(request.getNewObject() instanceof ConnectionCommand)) {
			return null;
		}
		ConnectionCommand command = (ConnectionCommand) request.getNewObject();
		command.setSource((GraphicalEditPart) getHost());
		command.setTarget(null);
		if (command.getEditPartViewer() == null) {
			command.setEditPartViewer(getHost().getViewer());
		}
		if (!command.canStart()) {
			return null;
		}
		request.setStartCommand(command);
		return command;
	}

	@Override
	protected Command getConnectionCompleteCommand(CreateConnectionRequest request) {
		if (!(request.getStartCommand() instanceof ConnectionCommand)) {
			return null;
		}
		ConnectionCommand command = (ConnectionCommand) request.getStartCommand();
		command.setTarget((GraphicalEditPart) getHost());
		return command.canComplete() ? command : null;
	}

	/** Moving an end of a connection: the command of the connection's configuration. */
	@Override
	protected Command getReconnectSourceCommand(ReconnectRequest request) {
		return request.getConnectionEditPart() instanceof DefaultGraphicalConnectionEditPart
				? ((DefaultGraphicalConnectionEditPart) request.getConnectionEditPart()).getConnectionConfig()
						.getReconnectSourceCommand(request)
				: null;
	}

	@Override
	protected Command getReconnectTargetCommand(ReconnectRequest request) {
		return request.getConnectionEditPart() instanceof DefaultGraphicalConnectionEditPart
				? ((DefaultGraphicalConnectionEditPart) request.getConnectionEditPart()).getConnectionConfig()
						.getReconnectTargetCommand(request)
				: null;
	}
}
