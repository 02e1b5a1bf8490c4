package com.cyderex.commons.mf.ui.commands;

import org.eclipse.gef.GraphicalEditPart;

import com.cyderex.commons.mf.IMFElement;

/**
 * Creates a connection between two nodes. The connection tool sets the source edit part on the
 * first click (asking canStart) and the target on the second (asking canComplete).
 */
public abstract class ConnectionCommand extends AbstractMFCommand {

	private GraphicalEditPart source;

	private GraphicalEditPart target;

	public ConnectionCommand() {
		super();
	}

	public ConnectionCommand(String modelId) {
		super(modelId);
	}

	public GraphicalEditPart getSource() {
		return source;
	}

	public void setSource(GraphicalEditPart source) {
		this.source = source;
	}

	public GraphicalEditPart getTarget() {
		return target;
	}

	public void setTarget(GraphicalEditPart target) {
		this.target = target;
	}

	public IMFElement getSourceModel() {
		return source != null && source.getModel() instanceof IMFElement ? (IMFElement) source.getModel() : null;
	}

	public IMFElement getTargetModel() {
		return target != null && target.getModel() instanceof IMFElement ? (IMFElement) target.getModel() : null;
	}

	/** Whether a connection may leave the source. */
	public boolean canStart() {
		return getSourceModel() != null;
	}

	/** Whether the connection may end on the target. */
	public boolean canComplete() {
		return canStart() && getTargetModel() != null;
	}

	@Override
	public boolean canExecute() {
		return canComplete();
	}
}
