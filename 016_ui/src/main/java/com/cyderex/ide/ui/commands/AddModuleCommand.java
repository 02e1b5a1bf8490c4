/*
 * Creates a module reference under a module container. When the layout auto-placement preference
 * is on, it also places the new module on the layout grid, using the same undo and redo operation
 * lists as the addition itself.
 */
package com.cyderex.ide.ui.commands;

import org.eclipse.jface.preference.IPreferenceStore;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.core.DefinitionTypes;
import com.cyderex.ide.core.grid.AutoPlacer;
import com.cyderex.ide.model.ILayoutItem;
import com.cyderex.ide.model.ILayoutLocation;
import com.cyderex.ide.model.IModule;
import com.cyderex.ide.model.IModuleContainer;
import com.cyderex.ide.ui.WRUIPlugin;

public final class AddModuleCommand
		extends AbstractAddGenericModuleDefinitionReferenceCommand<IModule> {

	public AddModuleCommand(String modelId) {
		super(IModule.class, DefinitionTypes.ModuleType.class);
	}

	@Override
	protected boolean doCanAddTo(IMFElement targetModel) {
		return targetModel instanceof IModuleContainer;
	}
	
	@Override
	protected void executePostOperations(IModule module, IMFElement parent,
			RedoUndoOperations operations, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo, IMFRootElement rootElement ) {
		super.executePostOperations(module, parent, operations, updater, debugInfo, rootElement);
		IPreferenceStore preferenceStore = WRUIPlugin.getDefault().getPreferenceStore();
		// Auto-placement is optional; with the preference off, the module is added with no layout
		// item.
		if(preferenceStore.getBoolean("MODELING_LAYOUT_UNIT_AUTOPLACEMENT")) {
			// The command's own undo and redo lists are passed in, so changes recorded through
			// them belong to this same command.
			AutoPlacer.LayoutPlacement placement = AutoPlacer
					.placeOnGrid(module, parent,
							operations.getUndoOperations(), operations.getRedoOperations(),
							rootElement);
			ILayoutLocation location = placement.getLocation();
			ILayoutItem newLayoutItem = placement.getLayoutItem();
			// Either part may be null when no placement is produced; then nothing is added to the
			// layout and the updater is not notified.
			if (location != null && newLayoutItem != null) {
				Operations.addNode(newLayoutItem, location, null, false,
						operations.getUndoOperations(), operations.getRedoOperations(),
						rootElement);
				// The updater hears of the layout item only after it has been inserted, with this
				// class named as the origin.
				updater.added(newLayoutItem, getClass(), debugInfo);
			}
		}
	}
}
