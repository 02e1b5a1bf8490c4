/*
 * Context menu contributor for the layout viewer editor that contributes nothing. It adds no menu
 * entries, returns no category provider for any group, and reports the context menu as
 * unavailable.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.AbstractContextMenuContributor;
import com.cyderex.commons.mf.ui.viewers.AbstractMFContextMenuContributor;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.jface.action.IMenuManager;

public final class LayoutViewerEditorContextMenuContributor extends AbstractMFContextMenuContributor {

	public LayoutViewerEditorContextMenuContributor(MFGraphEditor graphEditor) {
		super(graphEditor);
	}

	@Override
	public void contributeToMenu(IMenuManager menu, Point location) {
		// do nothing on purpose
	}
	
	@Override
	protected AbstractContextMenuContributor.ICategoryProvider buildCategoryProvider(String group) {
		return null; 
	}
	
	@Override
	public boolean isAvailableContextMenu() {
		return false;
	}
}
