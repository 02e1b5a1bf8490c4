/*
 * Sets up the action bars of the multi-page model editors in three steps. buildActions registers
 * retarget actions, declareGlobalActionKeys names standard workbench actions whose handlers come
 * from the active editor, and contributeToToolBar places some of them on the tool bar. The tool
 * bar looks each action up by id through getAction, so it can only use actions registered in
 * buildActions.
 */
package com.cyderex.commons.mf.ui.editors;

import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.gef.ui.actions.RedoRetargetAction;
import org.eclipse.gef.ui.actions.UndoRetargetAction;
import org.eclipse.gef.ui.actions.ZoomComboContributionItem;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.actions.ActionFactory;

/**
 * The action bars of the multi-page model editors: undo, redo and the standard edit actions
 * retarget to the active editor's handlers (MFMultiEditor.createGlobalActionHandlers), plus a
 * zoom combo.
 */
public class MFMultiEditorContributor extends org.eclipse.gef.ui.actions.ActionBarContributor {

	@Override
	protected void buildActions() {
		// Undo and redo are registered under the ActionFactory ids, which are the ids
		// contributeToToolBar looks up.
		addRetargetAction(new UndoRetargetAction());
		addRetargetAction(new RedoRetargetAction());
		addRetargetAction(new org.eclipse.ui.actions.RetargetAction(
				com.cyderex.commons.mf.ui.actions.AbstractGenerateModelDocAction.ID, "Generate Documentation..."));
		addRetargetAction(new org.eclipse.ui.actions.RetargetAction(
				com.cyderex.commons.mf.ui.actions.ExportDiagramImageAction.ID, "Export Diagram Image..."));
		// AS_CHECK_BOX lets grid and snap show as toggles.
		addRetargetAction(new org.eclipse.ui.actions.RetargetAction(GEFActionConstants.TOGGLE_GRID_VISIBILITY, "Grid",
				org.eclipse.jface.action.IAction.AS_CHECK_BOX));
		addRetargetAction(new org.eclipse.ui.actions.RetargetAction(GEFActionConstants.TOGGLE_SNAP_TO_GEOMETRY,
				"Snap to Geometry", org.eclipse.jface.action.IAction.AS_CHECK_BOX));
	}

	@Override
	protected void declareGlobalActionKeys() {
		// These keys get no retarget action of their own, so they stay off the tool bar.
		addGlobalActionKey(ActionFactory.PRINT.getId());
		addGlobalActionKey(ActionFactory.SELECT_ALL.getId());
		addGlobalActionKey(ActionFactory.DELETE.getId());
		addGlobalActionKey(ActionFactory.COPY.getId());
		addGlobalActionKey(ActionFactory.CUT.getId());
		addGlobalActionKey(ActionFactory.PASTE.getId());
	}

	/** The zoom combo of the tool bar; null for none. */
	protected ZoomComboContributionItem createZoomComboContributionItem(IPartService partService) {
		return new ZoomComboContributionItem(partService);
	}

	@Override
	public void contributeToToolBar(IToolBarManager toolBarManager) {
		toolBarManager.add(getAction(ActionFactory.UNDO.getId()));
		toolBarManager.add(getAction(ActionFactory.REDO.getId()));
		toolBarManager.add(new org.eclipse.jface.action.Separator());
		// These ids must match the RetargetAction ids given in buildActions.
		toolBarManager.add(getAction(com.cyderex.commons.mf.ui.actions.AbstractGenerateModelDocAction.ID));
		toolBarManager.add(getAction(com.cyderex.commons.mf.ui.actions.ExportDiagramImageAction.ID));
		// When an override returns null, both the zoom combo and its separator are left out.
		ZoomComboContributionItem zoom = createZoomComboContributionItem(getPage());
		if (zoom != null) {
			toolBarManager.add(new org.eclipse.jface.action.Separator(GEFActionConstants.GROUP_VIEW));
			toolBarManager.add(zoom);
		}
	}
}
