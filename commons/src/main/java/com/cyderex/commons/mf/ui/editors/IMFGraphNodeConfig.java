package com.cyderex.commons.mf.ui.editors;

import java.util.List;

import org.eclipse.gef.EditPolicy;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editpolicies.MFLayoutEditPolicy;
import com.cyderex.commons.mf.ui.figures.IMFFigure;

/** How an element type is drawn as a node of a graph editor and how it behaves there. */
public interface IMFGraphNodeConfig {

	/** The stored place of a node in its diagram. */
	final class GraphModelInfo {

		public final int x;
		public final int y;

		public GraphModelInfo(int x, int y) {
			this.x = x;
			this.y = y;
		}
	}

	IMFGraphNodePresentation getPresentation();

	IMFFigure createFigure(IMFElement modelElem, IMFFigureBuilderContext context);

	/** The child nodes (in presentation order). */
	List<?> getModelChildren(IMFElement modelElem, IModelChildrenBuilderContext context);

	List<?> getModelSourceConnections(IMFElement modelElem);

	List<?> getModelTargetConnections(IMFElement modelElem);

	MFLayoutEditPolicy createLayoutEditPolicy();

	EditPolicy createGraphicalNodeEditPolicy();

	IMFDirectEditHandler getDirectEditHandler();

	IMFDoubleClickHandler.IMFGraphNodeDoubleClickHandler getDoubleClickHandler();
}
