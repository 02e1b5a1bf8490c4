package com.cyderex.commons.mf.ui.commands;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.requests.ReconnectRequest;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.operations.CopyInfo;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.PasteOperationInfo;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.actions.ClipboardManager;
import com.cyderex.commons.mf.ui.editors.ScriptNodesLabelProvider;

/**
 * Moves the source end of a connection: a connection is a child of its source element, so a copy of
 * it is pasted under the new source (or under the element prepareNewParentElement makes there),
 * updated by updateNewConnector, and the connection deleted. Subclasses veto sources through
 * isInvalidTarget.
 */
public abstract class AbstractReconnectSourceCommand extends AbstractMFCommand {

	private final ReconnectRequest request;

	private final IMFElement connector;

	private IMFElement newSource;

	private IMFElement newConnector;

	private String oldLocation;

	private String newLocation;

	private RedoUndoOperations operations;

	private final List<IMFOperation> redoPrepareNewParentOperations = new ArrayList<IMFOperation>();

	private final List<IMFOperation> undoPrepareNewParentOperations = new ArrayList<IMFOperation>();

	public AbstractReconnectSourceCommand(ReconnectRequest request, String modelId) {
		super(modelId);
		this.request = request;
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

	/** The new source. */
	protected IMFElement getConnectorSource() {
		EditPart source = request.getTarget();
		return source != null && source.getModel() instanceof IMFElement ? (IMFElement) source.getModel() : null;
	}

	/** The target of the connection (it does not change). */
	protected IMFElement getConnectorTarget() {
		EditPart target = request.getConnectionEditPart().getTarget();
		return target != null && target.getModel() instanceof IMFElement ? (IMFElement) target.getModel() : null;
	}

	protected IMFElement getOldConnectorSource() {
		return connector.getParentElement();
	}

	protected boolean isConnector(IMFElement element) {
		return true;
	}

	protected boolean isInvalidTarget() {
		return doIsInvalidTarget();
	}

	protected boolean doIsInvalidTarget() {
		return false;
	}

	/**
	 * The element of the new source the connector goes under, made (and added) here with the operations that redo
	 * and undo its making; null: the new source itself.
	 */
	protected IMFElement prepareNewParentElement(IMFElement newSourceElem, IMFElement oldConnector,
			List<IMFOperation> redoPrepareNewParentOp, List<IMFOperation> undoPrepareNewParentOp) {
		return null;
	}

	/** Updates the connector moved under its new source. */
	protected void updateNewConnector(IMFElement newConnector) {
	}

	@Override
	public boolean canExecute() {
		IMFElement source = getConnectorSource();
		return connector != null && isConnector(connector) && source != null && source != connector.getParentElement()
				&& source != getOldConnectorSource() && !isInvalidTarget();
	}

	/**
	 * As ReconnectNavigationFlowBoundarySourceCommand moves an event with its flow: the clipboard
	 * handler of the new source gives the pasted copy and its children their ids there; Undo gives back the connector.
	 */
	@Override
	public void execute() {
		newSource = getConnectorSource();
		IMFElement newParent = prepareNewParentElement(newSource, connector, redoPrepareNewParentOperations,
				undoPrepareNewParentOperations);
		if (newParent != null) {
			newSource = newParent;
		}
		oldLocation = connector.getXPath();
		CopyInfo copy = ClipboardManager.createCopyInfo(Collections.singleton(connector));
		MFUpdater updater = getRootElement().getModelUpdater();
		updater.prepareToDelete(connector, getClass(), MFUpdater.MFUpdaterDebugInfo.get());
		operations = updater.update(false);
		PasteOperationInfo paste = newSource.getClipboardHandler().getPasteOperations(newSource,
				new ClipboardElementSet(copy.clipboardElems, copy.oldCommonParent, copy.datas, copy.datas2, copy.attrChanges,
						copy.copyInfoContributor), null, null);
		newConnector = paste.createdElementsByOldId.get(connector.valueOf("@id"));
		updateNewConnector(newConnector);
		executeOperations(paste.redoOperations);
		operations.getRedoOperations().addAll(paste.redoOperations);
		operations.getUndoOperations().addAll(0, paste.undoOperations);
		for (IMFElement created : paste.createdElements) {
			updater.added(created, getClass(), MFUpdater.MFUpdaterDebugInfo.get());
		}
		operations.addAll(updater.update(false));
		newLocation = newConnector.getXPath();
		moveBreakpoints(oldLocation, newLocation);
		endOperationSession();
		select(newConnector);
	}

	@Override
	public void undo() {
		operations.executeUndoOperations();
		executeOperations(undoPrepareNewParentOperations);
		moveBreakpoints(newLocation, oldLocation);
		endOperationSession();
		select(connector);
	}

	@Override
	public void redo() {
		executeOperations(redoPrepareNewParentOperations);
		operations.executeRedoOperations();
		moveBreakpoints(oldLocation, newLocation);
		endOperationSession();
		select(newConnector);
	}

	/**
	 * The breakpoints of the model's file on the connector's location (the marker's LOCATIONS) are made again on the
	 * other, as the platform restores them from their markers.
	 */
	private void moveBreakpoints(String from, String to) {
		IBreakpointManager manager = DebugPlugin.getDefault().getBreakpointManager();
		Object file = MFPlugin.getDefault().getFile(getRootElement());
		try {
			for (IBreakpoint breakpoint : manager.getBreakpoints()) {
				IMarker marker = breakpoint.getMarker();
				if (marker != null && marker.getResource().equals(file)
						&& from.equals(marker.getAttribute(ScriptNodesLabelProvider.LOCATIONS_ATTRIBUTE, null))) {
					manager.removeBreakpoint(breakpoint, false);
					marker.setAttribute(ScriptNodesLabelProvider.LOCATIONS_ATTRIBUTE, to);
					IBreakpoint moved = breakpoint.getClass().getDeclaredConstructor().newInstance();
					moved.setMarker(marker);
					manager.addBreakpoint(moved);
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("Cannot move the breakpoints of " + from, e);
		}
	}
}
