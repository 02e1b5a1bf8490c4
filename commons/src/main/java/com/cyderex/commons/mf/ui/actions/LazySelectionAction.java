package com.cyderex.commons.mf.ui.actions;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.ui.IWorkbenchPart;

/**
 * A selection action whose enablement is computed only when it is asked for (menus, toolbars),
 * not on every selection change. It also knows the point where its context menu was opened.
 */
public abstract class LazySelectionAction extends SelectionAction {

	/** Told when the location of a creation (the point clicked) changes. */
	public interface ILocationListener {

		void locationChanged(Point oldLocation, Point newLocation);
	}

	private boolean enablementDirty = true;

	private Point location;

	public LazySelectionAction(IWorkbenchPart part) {
		super(part);
	}

	@Override
	protected void handleSelectionChanged() {
		enablementDirty = true;
	}

	/** Reads the current selection; the enablement is computed when next asked for. */
	@Override
	public void update() {
		if (getWorkbenchPart() != null && getWorkbenchPart().getSite() != null) {
			super.update();
		}
		enablementDirty = true;
	}

	@Override
	public boolean isEnabled() {
		if (enablementDirty) {
			enablementDirty = false;
			setEnabled(calculateEnabled());
		}
		return super.isEnabled();
	}

	/** The point (viewer coordinates) where the context menu was opened, or null. */
	public Point getLocation() {
		return location;
	}

	public void setLocation(Point location) {
		this.location = location;
	}

	/** Gives the action a selection of the caller's (e.g. an action run on behalf of another). */
	@Override
	public void setSelection(org.eclipse.jface.viewers.ISelection selection) {
		super.setSelection(selection);
	}
}
