/*
 * Context menu contributor for the app view editor: it accepts a component type only when that
 * type is enabled for the "AppView" view type under the project's nature, accepts every event
 * type, and reports that it supports no operations.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.IEventType;

public final class AppViewEditorContextMenuContributor extends
		AbstractCydeRexViewEditorContextMenuContributor {

	public AppViewEditorContextMenuContributor(MFGraphEditor graphEditor) {
		super(graphEditor);
	}

	@Override
	protected boolean accept(IComponentType componentType) {
		return componentType.isEnabledForViewType("AppView", getProjectNatureId());
	}

	@Override
	protected boolean accept(IEventType eventType) {
		return true;
	}

	@Override
	public boolean supportOperations() {
		return false;
	}
}
