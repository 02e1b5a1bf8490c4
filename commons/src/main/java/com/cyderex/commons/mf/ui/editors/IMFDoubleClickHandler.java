package com.cyderex.commons.mf.ui.editors;

import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.NodeEditPart;
import org.eclipse.gef.TreeEditPart;

/** What a double click on a node, a connection or a tree item does; true when it was handled. */
public interface IMFDoubleClickHandler {

	/** The double click on a graph node; isOnTitleFigure tells whether it hit the node's title. */
	interface IGraphNodeRequest {

		boolean isOnTitleFigure();
	}

	interface IGraphConnectionRequest {
	}

	interface ITreeNodeRequest {
	}

	interface IMFGraphNodeDoubleClickHandler extends IMFDoubleClickHandler {

		boolean handleDoubleClick(NodeEditPart editPart, IGraphNodeRequest request);
	}

	interface IMFGraphConnectionDoubleClickHandler extends IMFDoubleClickHandler {

		boolean handleDoubleClick(ConnectionEditPart editPart, IGraphConnectionRequest request);
	}

	interface IMFTreeNodeDoubleClickHandler extends IMFDoubleClickHandler {

		boolean handleDoubleClick(TreeEditPart editPart, ITreeNodeRequest request);
	}
}
