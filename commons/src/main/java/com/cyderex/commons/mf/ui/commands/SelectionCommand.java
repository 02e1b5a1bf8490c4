package com.cyderex.commons.mf.ui.commands;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.SnapToHelper;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;

/**
 * A command that works on a selection (edit parts or model elements) and, for creations, on the
 * point where the user clicked. Creation tools set both before asking canExecute.
 */
public abstract class SelectionCommand extends AbstractMFCommand {

	private List<?> selection;

	private Point location;

	private final List<LazySelectionAction.ILocationListener> locationListeners = new ArrayList<LazySelectionAction.ILocationListener>();

	public SelectionCommand() {
		super();
	}

	public SelectionCommand(String modelId) {
		super(modelId);
	}

	public SelectionCommand(IMFElement element) {
		super(element);
	}

	public List<?> getSelection() {
		return selection;
	}

	/** Items are edit parts or model elements. */
	public void setSelection(List<?> selection) {
		this.selection = selection;
	}

	/** The model of the only selected item; null when the selection is not one item. */
	public IMFElement getSingleSelectedModel() {
		if (selection == null || selection.size() != 1) {
			return null;
		}
		return toModel(selection.get(0));
	}

	public List<IMFElement> getSelectedModels() {
		List<IMFElement> models = new ArrayList<IMFElement>();
		if (selection != null) {
			for (Object item : selection) {
				IMFElement model = toModel(item);
				if (model != null) {
					models.add(model);
				}
			}
		}
		return models;
	}

	private static IMFElement toModel(Object item) {
		if (item instanceof EditPart) {
			item = ((EditPart) item).getModel();
		}
		return item instanceof IMFElement ? (IMFElement) item : null;
	}

	public Point getLocation() {
		return location == null ? null : location.getCopy();
	}

	public void setLocation(Point location) {
		Point old = this.location;
		this.location = location == null ? null : location.getCopy();
		if (old == null ? location != null : !old.equals(location)) {
			for (LazySelectionAction.ILocationListener listener : new ArrayList<LazySelectionAction.ILocationListener>(
					locationListeners)) {
				listener.locationChanged(old, location);
			}
		}
	}

	public void addLocationListener(LazySelectionAction.ILocationListener listener) {
		locationListeners.add(listener);
	}

	public void removeLocationListener(LazySelectionAction.ILocationListener listener) {
		locationListeners.remove(listener);
	}

	/** The location moved onto the grid or guides of the viewer, when it snaps. */
	public Point getSnappedLocation() {
		Point point = getLocation();
		MFScrollingGraphicalViewer viewer = getMFScrollingGraphicalViewer();
		if (point == null || viewer == null || selection == null || selection.isEmpty()
				|| !(selection.get(0) instanceof EditPart)) {
			return point;
		}
		SnapToHelper helper = ((EditPart) selection.get(0)).getAdapter(SnapToHelper.class);
		if (helper == null) {
			return point;
		}
		// the helper adds its correction to the result; GEF's geometry snapping reads the request
		PrecisionPoint result = new PrecisionPoint(point);
		helper.snapPoint(new org.eclipse.gef.requests.CreateRequest(), PositionConstantsAll.ALL, new PrecisionPoint(point), result);
		return result.getCopy();
	}

	/** Writes the location into the two coordinate attributes of the element. */
	protected void setLocation(IMFElement element, String xAttr, String yAttr) {
		Point point = getLocation();
		if (point != null) {
			setAttribute(element, xAttr, String.valueOf(point.x));
			setAttribute(element, yAttr, String.valueOf(point.y));
		}
	}

	private interface PositionConstantsAll {
		int ALL = org.eclipse.draw2d.PositionConstants.HORIZONTAL | org.eclipse.draw2d.PositionConstants.VERTICAL;
	}
}
