/*
 * Form editor for component types. It fixes the type class to IComponentType, builds a
 * ComponentGeneralPage as the first page, and offers script proposals through a provider built for
 * the editor's components project type.
 */
package com.cyderex.ide.units.editors;

import com.cyderex.commons.mf.ui.editors.script.assistant.IScriptProposalProvider;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.internal.editors.AbstractGeneralPage;
import com.cyderex.ide.units.internal.editors.ComponentEditorProposalProvider;
import com.cyderex.ide.units.internal.editors.ComponentGeneralPage;

public final class ComponentFormEditor extends AbstractPluginElementFormEditor<IComponentType> {

	public ComponentFormEditor() {
		super(IComponentType.class);
	}

	@Override
	AbstractGeneralPage<?> buildGeneralPage(boolean readonly) {
		return new ComponentGeneralPage(this, readonly);
	}

	@Override
	public IScriptProposalProvider createScriptProposalProvider() {
		return new ComponentEditorProposalProvider(getComponentsProjectType());
	}

}
