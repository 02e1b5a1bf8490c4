package com.cyderex.commons.eclipse.gef;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.RootEditPart;

/** Typed views of the raw GEF collections. */
@SuppressWarnings("unchecked")
public class EditParts {

	protected EditParts() {
	}

	/** Model element to edit part, as kept by the viewer (the live map, not a copy). */
	@SuppressWarnings("unchecked")
	public static <T extends EditPart> Map<Object, T> getEditPartRegistry(EditPartViewer viewer) {
		return viewer != null ? viewer.getEditPartRegistry() : Collections.<Object, T> emptyMap();
	}

	/** Figure to edit part, as kept by the viewer (the live map, not a copy). */
	public static Map<IFigure, GraphicalEditPart> getVisualPartMap(EditPartViewer viewer) {
		return viewer != null ? viewer.getVisualPartMap() : Collections.<IFigure, GraphicalEditPart> emptyMap();
	}

	public static List<ConnectionEditPart> getSourceConnections(GraphicalEditPart editPart) {
		return editPart.getSourceConnections();
	}

	public static List<ConnectionEditPart> getTargetConnections(GraphicalEditPart editPart) {
		return editPart.getTargetConnections();
	}

	/** The viewer of the edit part, through its root; null when it is not in a viewer. */
	public static EditPartViewer getViewer(EditPart editPart) {
		RootEditPart root = editPart != null ? editPart.getRoot() : null;
		return root != null ? root.getViewer() : null;
	}
}
