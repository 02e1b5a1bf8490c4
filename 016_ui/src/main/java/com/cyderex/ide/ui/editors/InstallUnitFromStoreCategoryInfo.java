/*
 * Extra palette category that offers, under a fixed label, an entry which runs
 * InstallUnitFromStoreAction for the graph editor. The action is built once in the constructor,
 * and each createEntry call wraps that same action in a new RunActionToolEntry.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.ui.editors.IMFDynamicPaletteHandler;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.tools.RunActionToolEntry;
import com.cyderex.ide.store.ui.graphics.StoreImage;
import com.cyderex.ide.ui.actions.InstallUnitFromStoreAction;

import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.jface.action.IAction;

final class InstallUnitFromStoreCategoryInfo extends IMFDynamicPaletteHandler.DynamicExtraCategoryInfo {

	private static final String LABEL = "CydeRex Add-ons ...";

	private final IAction action;

	public InstallUnitFromStoreCategoryInfo(
			final MFGraphEditor graphEditor) {
		super(LABEL);
		action = new InstallUnitFromStoreAction(graphEditor);
		action.setText(LABEL);
		action.setDescription(LABEL);
		action.setImageDescriptor(StoreImage.STORE.getDescriptor());
	}

	public ToolEntry createEntry() {
		final ToolEntry entry = new RunActionToolEntry(action.getText(), action.getImageDescriptor());
		// The action is stored under the tool property "action" so that the entry can run it.
		entry.setToolProperty("action", action);
		return entry;
	}
}
