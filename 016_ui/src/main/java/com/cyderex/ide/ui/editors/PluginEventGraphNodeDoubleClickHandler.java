/*
 * Routes a double click on a graph node to the shared plugin event logic, passing true to pick the
 * graph handler registry; request is unused.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.ui.editors.IMFDoubleClickHandler;

import org.eclipse.gef.NodeEditPart;

public final class PluginEventGraphNodeDoubleClickHandler implements
		IMFDoubleClickHandler.IMFGraphNodeDoubleClickHandler {
	
	@Override
	public boolean handleDoubleClick(NodeEditPart editPart, IMFDoubleClickHandler.IGraphNodeRequest request) {
		return PluginEventTreeNodeDoubleClickHandler.handleDoubleClick(editPart, true);
	}

}
