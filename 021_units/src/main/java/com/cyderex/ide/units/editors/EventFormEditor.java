/*
 * Form editor for event types. It fixes the type class to IEventType, builds an EventGeneralPage
 * as the first page, and offers script proposals through a provider built for the editor's
 * components project type.
 */
package com.cyderex.ide.units.editors;

import com.cyderex.commons.mf.ui.editors.script.assistant.IScriptProposalProvider;
import com.cyderex.ide.units.core.IEventType;
import com.cyderex.ide.units.internal.editors.AbstractGeneralPage;
import com.cyderex.ide.units.internal.editors.EventEditorProposalProvider;
import com.cyderex.ide.units.internal.editors.EventGeneralPage;

public final class EventFormEditor extends AbstractPluginElementFormEditor<IEventType> {

	public EventFormEditor() {
		super(IEventType.class);
	}
	
	@Override
	AbstractGeneralPage<?> buildGeneralPage(boolean readonly) {
		return new EventGeneralPage(this, readonly);
	}
	
	@Override
	public IScriptProposalProvider createScriptProposalProvider() {
		return new EventEditorProposalProvider(getComponentsProjectType());
	}

}
