/*
 * Lets a parameter-flow connection act as a drop target. A dragged AddPluginComponentCommand aims
 * at the node under the cursor, ignoring connection figures, and is bound to the host flow. While
 * such a drop is possible, the host's border figure is refreshed and a floating "Split flow and
 * insert" tip is shown. Connection and reconnection requests are routed to the host itself and
 * turned into connection commands. The feedback flag and the tip shell are shared between the
 * feedback methods and a runnable queued on the display thread, so the flag must be updated before
 * the tip is opened or closed.
 */
package com.cyderex.ide.ui.editpolicies;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.mf.ui.commands.ConnectionCommand;
import com.cyderex.commons.mf.ui.editors.DefaultGraphicalConnectionEditPart;
import com.cyderex.commons.mf.ui.editors.IDefaultGraphicalBorderEditPart;
import com.cyderex.commons.mf.ui.editors.IReconnectableConnectionEditPart;
import com.cyderex.commons.mf.ui.editors.MFConnectionLayer;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.editpolicies.IBorderFigureEditPolicy;
import com.cyderex.commons.mf.ui.editpolicies.IBorderFigureProviderEditPolicy;
import com.cyderex.commons.mf.ui.editpolicies.MFLayoutEditPolicy;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.commands.AddActionCommand;
import com.cyderex.ide.ui.commands.units.AddPluginComponentCommand;
import com.cyderex.ide.ui.figures.IParameterFlowFigure;

import java.util.Collections;

import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.LayoutEditPolicy;
import org.eclipse.gef.requests.CreateConnectionRequest;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gef.requests.ReconnectRequest;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class FlowConnectorLayoutEditPolicy extends LayoutEditPolicy
		implements MFLayoutEditPolicy {

	private IBorderFigureProviderEditPolicy borderFigureProviderEditPolicy;

	private Shell tip;
	private boolean showLayoutTargetFeedbackState;

	@Override
	protected Command getCreateCommand(CreateRequest request) {
		// Without a drop location, no element can be found under the cursor, so no command is
		// offered.
		if (request.getLocation() == null)
			return null;

		// The request's new object is the command itself; only an AddPluginComponentCommand that
		// updateRequest accepts is returned, and any other kind yields null.
		AbstractMFCommand cmd = (AbstractMFCommand) request.getNewObject();
		boolean ok = false;
		if (cmd instanceof AddPluginComponentCommand)
			ok = updateRequest((AddPluginComponentCommand) cmd, request,
					(DefaultGraphicalConnectionEditPart) getHost());
		if (ok)
			return cmd;

		return null;
	}

	/**
	 * Resolves the element under the drop point, makes it the command's selection and binds the
	 * host flow; the result is true only if the command can run and accepts the flow.
	 */
	private final static boolean updateRequest(final AddActionCommand cmd,
			final CreateRequest request,
			final DefaultGraphicalConnectionEditPart host) {
		IParameterFlow flow = (IParameterFlow) host.getModel();

		MFScrollingGraphicalViewer editPartViewer = (MFScrollingGraphicalViewer) host
				.getViewer();

		IParameterFlowFigure<?> flowFigure = (IParameterFlowFigure<?>) host
				.getFigure();
		MFConnectionLayer connectionLayer = (MFConnectionLayer) flowFigure
				.getParent();
		// Hit-testing excludes every figure in the connection layer, so the flow's own line and
		// sibling connections do not hide the node beneath the cursor.
		EditPart realEditPart = editPartViewer
				.findObjectAtExcluding(request.getLocation(),
						connectionLayer.getChildren());
		cmd.setSelection(Collections.singletonList(realEditPart));
		// canExecute is checked only after the selection is set; on failure the flow is cleared,
		// because showLayoutTargetFeedback treats a null flow as not droppable.
		if (!cmd.canExecute()) {
			cmd.setFlow(null);
			return false;
		} else if (!cmd.setFlow(flow))
			return false;

		return true;
	}

	/**
	 * Same steps as the AddActionCommand overload, applied to a plugin-component command;
	 * getCreateCommand calls this one.
	 */
	private final static boolean updateRequest(
			final AddPluginComponentCommand cmd, final CreateRequest request,
			final DefaultGraphicalConnectionEditPart host) {
		IParameterFlow flow = (IParameterFlow) host.getModel();

		MFScrollingGraphicalViewer editPartViewer = (MFScrollingGraphicalViewer) host
				.getViewer();

		IParameterFlowFigure<?> flowFigure = (IParameterFlowFigure<?>) host
				.getFigure();
		MFConnectionLayer connectionLayer = (MFConnectionLayer) flowFigure
				.getParent();

		EditPart realEditPart = editPartViewer
				.findObjectAtExcluding(request.getLocation(),
						connectionLayer.getChildren());

		cmd.setSelection(Collections.singletonList(realEditPart));
		if (!cmd.canExecute()) {
			cmd.setFlow(null);
			return false;
		} else if (!cmd.setFlow(flow))
			return false;

		return true;
	}

	@Override
	protected final EditPolicy createChildEditPolicy(final EditPart child) {
		return null;
	}

	@Override
	protected Command getMoveChildrenCommand(final Request request) {
		return null;
	}

	/**
	 * @see org.eclipse.gef.editpolicies.LayoutEditPolicy#getTargetEditPart(org.eclipse.gef.Request)
	 */
	@Override
	public EditPart getTargetEditPart(final Request request) {
		// These literals are GEF's connection-start, connection-end and reconnect request types;
		// returning the host keeps such requests on this flow instead of letting the layout lookup
		// pick another part.
		String requestType = (String) request.getType();
		if ("connection start".equals(requestType)
				|| "connection end".equals(requestType)
				|| "Reconnection source".equals(requestType)
				|| "Reconnection target".equals(requestType))
			return getHost();
		else
			return super.getTargetEditPart(request);
	}

	@Override
	protected void showLayoutTargetFeedback(final Request request) {
		try {
			// Only create requests give feedback; a connection request aimed at the host passes
			// this test but then returns at the CreateRequest check.
			if ((REQ_CREATE.equals(request.getType()))
					|| (getTargetEditPart(request) == getHost())) {
				if (!(request instanceof CreateRequest))
					return;

				Object obj = ((CreateRequest) request).getNewObject();
				if (obj instanceof AddPluginComponentCommand) {
					AddPluginComponentCommand cmd = (AddPluginComponentCommand) obj;
					// The flow is set only by updateRequest, so feedback appears only after a
					// create command for this request was computed and bound successfully.
					if (!cmd.canExecute() || cmd.getFlow() == null)
						return;

				} else if (obj instanceof AddActionCommand) {
					AddActionCommand cmd = (AddActionCommand) obj;
					if (!cmd.canExecute() || cmd.getFlow() == null)
						return;

				} else
					return;

				IBorderFigureEditPolicy editPolicy = ((IDefaultGraphicalBorderEditPart) getHost())
						.getBorderFigureEditPolicy();
				if (editPolicy == null)
					return;

				// The old border is removed before the new one is added, and any failure is
				// swallowed so that the tip still opens.
				try {
					editPolicy.removeOldBorderFigure();
					editPolicy.addNewBorderFigure();
				} catch (Throwable e) {
					// ignore
				}
				// The flag must be set before openTip, because the queued runnable reads it later
				// on the display thread.
				showLayoutTargetFeedbackState = true;

				openTip();
			}
		} catch (Throwable e) {
			Logs.logError(e, WRUIPlugin.getDefault().getBundle());
		}
	}

	@Override
	protected void eraseLayoutTargetFeedback(final Request request) {
		try {
			// Clearing the flag first stops an openTip runnable that is still pending from
			// creating a tip after the feedback has been erased.
			showLayoutTargetFeedbackState = false;
			closeTip();

			IBorderFigureEditPolicy editPolicy = ((IDefaultGraphicalBorderEditPart) getHost())
					.getBorderFigureEditPolicy();
			if (editPolicy == null)
				return;

			// Only removal happens here; unlike showLayoutTargetFeedback, no new border is added.
			try {
				editPolicy.removeOldBorderFigure();
			} catch (Throwable e) {
				// ignore
			}
		} catch (Throwable e) {
			Logs.logError(e, WRUIPlugin.getDefault().getBundle());
		}
	}

	private void openTip() {
		try {
			// The runnable closes any existing tip before creating one, so checkState(tip == null)
			// holds and at most one tip exists; a failed check throws IllegalStateException, which
			// is caught and logged.
			Displays.getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					try {
						closeTip();
						if (showLayoutTargetFeedbackState) {
							Preconditions.checkState(tip == null);
							tip = createTip();
						}
					} catch (Throwable e) {
						Logs.logError(e, WRUIPlugin.getDefault().getBundle());
					}
				}
			});
		} catch (Exception e) {
			Logs.logError(e, WRUIPlugin.getDefault().getBundle());
		}
	}

	/**
	 * Can be called repeatedly: a null tip returns at once, and a tip that is already disposed is
	 * not touched but its reference is still cleared.
	 */
	private void closeTip() {
		try {
			if (tip == null)
				return;

			if (!tip.isDisposed()) {
				tip.setVisible(false);
				tip.dispose();
			}

			tip = null;
		} catch (Exception e) {
			Logs.logError(e, WRUIPlugin.getDefault().getBundle());
		}
	}

	@Override
	public void showTargetFeedback(final Request request) {
		// The superclass handles the layout request types; the connection and reconnection types
		// are added here so they run the same border-and-tip logic.
		super.showTargetFeedback(request);
		String requestType = (String) request.getType();
		if ("connection start".equals(requestType)
				|| "connection end".equals(requestType)
				|| "Reconnection source".equals(requestType)
				|| "Reconnection target".equals(requestType))
			showLayoutTargetFeedback(request);
	}

	@Override
	public void eraseTargetFeedback(final Request request) {
		// Mirrors showTargetFeedback, so every connection request type that showed feedback also
		// erases it.
		super.eraseTargetFeedback(request);
		String requestType = (String) request.getType();
		if ("connection start".equals(requestType)
				|| "connection end".equals(requestType)
				|| "Reconnection source".equals(requestType)
				|| "Reconnection target".equals(requestType))
			eraseLayoutTargetFeedback(request);
	}

	/**
	 * @return Returns the borderFigureProviderEditPolicy.
	 */
	public final IBorderFigureProviderEditPolicy getBorderFigureProviderEditPolicy() {
		return borderFigureProviderEditPolicy;
	}

	/**
	 * @param borderFigureProviderEditPolicy
	 *            The borderFigureProviderEditPolicy to set.
	 */
	public final void setBorderFigureProviderEditPolicy(
			IBorderFigureProviderEditPolicy borderFigureProviderEditPolicy) {
		this.borderFigureProviderEditPolicy = borderFigureProviderEditPolicy;
	}

	@Override
	public Command getCommand(final Request request) {
		// Connection request types are dispatched before the superclass; each cast relies on GEF
		// using that request class for that type.
		if (REQ_CONNECTION_START.equals(request.getType()))
			return getConnectionCreateCommand((CreateConnectionRequest) request);

		if (REQ_CONNECTION_END.equals(request.getType()))
			return getConnectionCompleteCommand((CreateConnectionRequest) request);

		if (REQ_RECONNECT_TARGET.equals(request.getType()))
			return getReconnectTargetCommand((ReconnectRequest) request);

		if (REQ_RECONNECT_SOURCE.equals(request.getType()))
			return getReconnectSourceCommand((ReconnectRequest) request);

		return super.getCommand(request);
	}

	protected final Command getConnectionCreateCommand(
			final CreateConnectionRequest request) {
		// The request's new object is the ConnectionCommand; storing it with setStartCommand lets
		// the connection-end request fetch the same instance later.
		ConnectionCommand cmd = (ConnectionCommand) request.getNewObject();
		cmd.setSource((GraphicalEditPart) getHost());
		if (cmd.canStart()) {
			request.setStartCommand(cmd);
			return cmd;
		}
		return null;
	}

	protected final Command getConnectionCompleteCommand(
			final CreateConnectionRequest request) {
		// The command stored at connection start is completed with the host as its target; null
		// rejects the connection.
		ConnectionCommand cmd = (ConnectionCommand) request.getStartCommand();
		cmd.setTarget((GraphicalEditPart) getHost());
		if (cmd.canComplete())
			return cmd;
		return null;
	}

	protected final Command getReconnectSourceCommand(
			final ReconnectRequest request) {
		ConnectionEditPart connEditPart = request.getConnectionEditPart();
		// Reconnection is delegated to the dragged connection's edit part; parts without
		// IReconnectableConnectionEditPart get null, which disallows the reconnection.
		if (connEditPart instanceof IReconnectableConnectionEditPart)
			return ((IReconnectableConnectionEditPart) connEditPart)
					.getReconnectSourceCommand(request);
		return null;
	}

	protected final Command getReconnectTargetCommand(
			final ReconnectRequest request) {
		ConnectionEditPart connEditPart = request.getConnectionEditPart();

		if (connEditPart instanceof IReconnectableConnectionEditPart)
			return ((IReconnectableConnectionEditPart) connEditPart)
					.getReconnectTargetCommand(request);
		return null;
	}

	@Override
	public final CustomTargetPartProvider getCustomTargetPartProvider() {
		return null;
	}

	/**
	 * Builds the tip 25 pixels above the cursor and packs it to learn its size, then clamps it
	 * inside the display. Example: display width 1920, cursor x 1900, tip width 150 gives an
	 * overflow of 130, so x becomes 1770. With cursor y 10 the tip starts at y -15 and is clamped
	 * to 0.
	 */
	private final static Shell createTip() {
		Point pt = Displays.getDisplay().getCursorLocation();
		pt.x += 0;
		pt.y -= 25;

		// NO_FOCUS keeps the tip from taking focus while the drag is in progress, and ON_TOP keeps
		// it above the editor.
		int style = SWT.TOOL | SWT.NO_TRIM | SWT.ON_TOP | SWT.NO_FOCUS;

		final Shell tip = new Shell(Workbenches.getActiveShell(), style);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 4;
		layout.marginHeight = 1;
		tip.setLayout(layout);

		Control contentTipControl = new Label(tip, SWT.NONE);
		// The label takes the shell's background so the tip shows a single colour.
		contentTipControl.setBackground(contentTipControl.getParent()
				.getBackground());
		((Label) contentTipControl).setText("Split flow and insert");
		contentTipControl
				.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		tip.pack();

		// keep the tip inside the display bounds
		Rectangle bounds = tip.getDisplay().getBounds();
		pt.x -= Math
				.max(0,
						pt.x
								+ tip.getSize().x
								- bounds.width);
		pt.x = Math.max(0, pt.x);
		pt.y -= Math
				.max(0,
						pt.y
								+ tip.getSize().y
								- bounds.height);
		pt.y = Math.max(0, pt.y);

		tip.setLocation(pt);
		tip.setVisible(true);
		return tip;

	}
}
