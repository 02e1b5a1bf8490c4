package com.cyderex.commons.mf.ui.actions;

import org.eclipse.ui.IWorkbenchPart;

/**
 * An editor action contributed by another plug-in (extension point
 * com.cyderex.commons.mf.ui.pluginActions). It is created without a part and bound to the editor
 * by MFUIPlugin.createPluginActions.
 */
public abstract class PluginSelectionAction extends LazySelectionAction {

	public PluginSelectionAction() {
		super(null);
	}

	@Override
	public void setWorkbenchPart(IWorkbenchPart part) {
		super.setWorkbenchPart(part);
	}

	/** The model the action applies to. */
	public abstract String getModelId();
}
