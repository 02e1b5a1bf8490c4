/*
 * Reconnects a flow to a new target by rewriting its "to" attribute with the new target's id and,
 * when a subclass supplies them, its bendpoints, then lets the model updater make the follow-on
 * changes, recorded as postOperations. execute snapshots the old values first so that undo can
 * restore them. Undo reverses the updater's changes before restoring the attributes, and redo
 * reapplies the attributes before replaying them, in the same order as execute. Each step selects
 * the connector, and endOperationSession applies that selection.
 */
package com.cyderex.commons.mf.ui.commands;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.requests.ReconnectRequest;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;

/**
 * Moves the target end of a connection (a flow whose "to" attribute names its target) to another
 * node. Subclasses veto targets and add their own changes through the hooks.
 */
public abstract class AbstractReconnectTargetCommand extends AbstractMFCommand {

	public static final String TARGET_ATTRIBUTE = "to";

	private final ReconnectRequest request;

	private final IMFElement connector;

	/**
	 * Captured by execute; while it is null, getOldTargetId reads the live attribute instead.
	 */
	private String oldTargetId;

	private String newTargetId;

	private String oldBendpoints;

	/**
	 * Null means execute left the bendpoints alone, so undo and redo leave them alone too.
	 */
	private String newBendpoints;

	/**
	 * Null until execute has run the updater, which is why undo and redo check it.
	 */
	private RedoUndoOperations postOperations;

	public AbstractReconnectTargetCommand(ReconnectRequest request, String modelId) {
		super(modelId);
		this.request = request;
		// With no connection edit part, or a model that is not an element, connector stays null
		// and canExecute returns false.
		Object model = request.getConnectionEditPart() == null ? null : request.getConnectionEditPart().getModel();
		this.connector = model instanceof IMFElement ? (IMFElement) model : null;
		if (connector != null) {
			setRootElement(connector);
			setEditPartViewer(request.getConnectionEditPart().getViewer());
		}
	}

	public ReconnectRequest getRequest() {
		return request;
	}

	public IMFElement getConnector() {
		return connector;
	}

	/** The source of the connection (it does not change). */
	protected IMFElement getConnectorSource() {
		EditPart source = request.getConnectionEditPart().getSource();
		return source != null && source.getModel() instanceof IMFElement ? (IMFElement) source.getModel() : null;
	}

	/** The new target. */
	protected IMFElement getConnectorTarget() {
		EditPart target = request.getTarget();
		return target != null && target.getModel() instanceof IMFElement ? (IMFElement) target.getModel() : null;
	}

	protected String getOldTargetId() {
		// After execute this returns the snapshot, so it still gives the old id once the attribute
		// has been rewritten.
		return oldTargetId != null ? oldTargetId : connector.valueOf("@" + TARGET_ATTRIBUTE);
	}

	protected String getNewTargetId() {
		IMFElement target = getConnectorTarget();
		return target == null ? null : target.valueOf("@id");
	}

	protected String getBendpointsQualifiedName() {
		return "gr:bendpoints";
	}

	protected boolean isInvalidTarget() {
		return doIsInvalidTarget();
	}

	protected boolean doIsInvalidTarget() {
		return false;
	}

	@Override
	public boolean canExecute() {
		return connector != null && getConnectorTarget() != null && !isInvalidTarget();
	}

	/** Called before the target changes (with the model still as it was). */
	protected void handlePreReconnect(IMFElement connector, IMFElement newTarget) {
	}

	/** Called after the target changed, before the model updater runs. */
	protected void handlePostReconnect(IMFElement connector, MFUpdater updater) {
	}

	/** The bendpoints for the new route, or null to keep them. */
	protected String computeNewBendpoints(IMFElement connector) {
		return null;
	}

	protected void handleUndoing(IMFElement connector) {
	}

	protected void handleRedoing(IMFElement connector) {
	}

	@Override
	public void execute() {
		oldTargetId = connector.valueOf("@" + TARGET_ATTRIBUTE);
		newTargetId = getNewTargetId();
		// Undo treats an empty value read here as "no bendpoints" and passes null rather than the
		// empty string.
		oldBendpoints = connector.valueOf("@" + getBendpointsQualifiedName());
		// Runs before any attribute changes, so the subclass still sees the connection on its old
		// target.
		handlePreReconnect(connector, getConnectorTarget());
		newBendpoints = computeNewBendpoints(connector);
		setAttribute(connector, TARGET_ATTRIBUTE, newTargetId);
		if (newBendpoints != null) {
			setAttribute(connector, getBendpointsQualifiedName(), newBendpoints);
		}
		MFUpdater updater = getRootElement().getModelUpdater();
		handlePostReconnect(connector, updater);
		// Runs after the attribute changes, so the updater works on the new target; its recorded
		// operations let undo and redo replay it without running the updater again.
		postOperations = updater.update(false);
		select(connector);
		endOperationSession();
	}

	@Override
	public void undo() {
		if (postOperations != null) {
			// These changes were made on top of the new target, so they are reversed before the
			// target is restored.
			postOperations.executeUndoOperations();
		}
		setAttribute(connector, TARGET_ATTRIBUTE, oldTargetId);
		if (newBendpoints != null) {
			// For example, a recorded "" becomes null, while a recorded "10,20" is written back as
			// it was.
			setAttribute(connector, getBendpointsQualifiedName(), oldBendpoints.length() == 0 ? null : oldBendpoints);
		}
		handleUndoing(connector);
		select(connector);
		endOperationSession();
	}

	@Override
	public void redo() {
		setAttribute(connector, TARGET_ATTRIBUTE, newTargetId);
		if (newBendpoints != null) {
			setAttribute(connector, getBendpointsQualifiedName(), newBendpoints);
		}
		handleRedoing(connector);
		if (postOperations != null) {
			postOperations.executeRedoOperations();
		}
		select(connector);
		endOperationSession();
	}
}
