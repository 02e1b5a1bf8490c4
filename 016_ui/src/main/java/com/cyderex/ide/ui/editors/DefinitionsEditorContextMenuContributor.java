/*
 * Context-menu contributor for the definitions editor: it offers component types enabled for the
 * "ModuleView" view type under the project's nature, accepts every event type and reports
 * operations as supported.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.IEventType;

public final class DefinitionsEditorContextMenuContributor extends
		AbstractSiteViewEditorContextMenuContributor {

	public DefinitionsEditorContextMenuContributor(MFGraphEditor graphEditor) {
		super(graphEditor);
	}

	@Override
	protected boolean accept(IComponentType componentType) {
		return componentType.isEnabledForViewType("ModuleView",
				getProjectNatureId());
	}

	@Override
	protected boolean accept(IEventType eventType) {
		return true;
	}

	@Override
	public boolean supportOperations() {
		return true;
	}

}
