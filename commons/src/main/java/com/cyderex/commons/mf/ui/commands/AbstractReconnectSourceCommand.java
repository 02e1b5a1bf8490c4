package com.cyderex.commons.mf.ui.commands;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.requests.ReconnectRequest;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;

/**
 * Moves the source end of a connection: a connection is a child of its source element, so it is
 * moved under the new source (or under the element prepareNewParentElement makes there) and then
 * updated by updateNewConnector. Subclasses veto sources through isInvalidTarget.
 */
public abstract class AbstractReconnectSourceCommand extends AbstractMFCommand {

	private final ReconnectRequest request;

	private final IMFElement connector;

	private IMFElement oldSource;

	private IMFElement oldNextSibling;

	private IMFElement newSource;

	private RedoUndoOperations postOperations;

	private final List<IMFOperation> redoPrepareNewParentOperations = new ArrayList<IMFOperation>();

	private final List<IMFOperation> undoPrepareNewParentOperations = new ArrayList<IMFOperation>();

	private Map<String, String> oldAttributes;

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
		return connector != null && isConnector(connector) && source != null
				&& source != connector.getParentElement() && !isInvalidTarget();
	}

	@Override
	public void execute() {
		oldSource = connector.getParentElement();
		List<IMFElement> siblings = oldSource.getChildren();
		int index = siblings.indexOf(connector);
		oldNextSibling = index >= 0 && index + 1 < siblings.size() ? siblings.get(index + 1) : null;
		newSource = getConnectorSource();
		IMFElement newParent = prepareNewParentElement(newSource, connector, redoPrepareNewParentOperations,
				undoPrepareNewParentOperations);
		if (newParent != null) {
			newSource = newParent;
		}
		oldAttributes = attributes(connector);
		delete(connector);
		addChild(connector, newSource, null);
		updateNewConnector(connector);
		MFUpdater updater = getRootElement().getModelUpdater();
		updater.prepareToPostUpdate(connector, getClass(), MFUpdater.MFUpdaterDebugInfo.get());
		postOperations = updater.update(false);
		select(connector);
		endOperationSession();
	}

	@Override
	public void undo() {
		if (postOperations != null) {
			postOperations.executeUndoOperations();
		}
		delete(connector);
		addChild(connector, oldSource,
				oldNextSibling != null && oldNextSibling.getParentElement() == oldSource ? oldNextSibling : null);
		// the attributes updateNewConnector changed
		Map<String, String> newAttributes = attributes(connector);
		for (Map.Entry<String, String> attribute : oldAttributes.entrySet()) {
			if (!attribute.getValue().equals(newAttributes.get(attribute.getKey()))) {
				setAttribute(connector, attribute.getKey(), attribute.getValue());
			}
		}
		executeOperations(undoPrepareNewParentOperations);
		select(connector);
		endOperationSession();
	}

	@Override
	public void redo() {
		executeOperations(redoPrepareNewParentOperations);
		delete(connector);
		addChild(connector, newSource, null);
		updateNewConnector(connector);
		if (postOperations != null) {
			postOperations.executeRedoOperations();
		}
		select(connector);
		endOperationSession();
	}

	/** The attributes of the element by qualified name. */
	private static Map<String, String> attributes(IMFElement element) {
		Map<String, String> attributes = new LinkedHashMap<String, String>();
		for (Object attribute : ((MFElement) element).getDOMElement().attributes()) {
			attributes.put(((Attribute) attribute).getQualifiedName(), ((Attribute) attribute).getValue());
		}
		return attributes;
	}
}
