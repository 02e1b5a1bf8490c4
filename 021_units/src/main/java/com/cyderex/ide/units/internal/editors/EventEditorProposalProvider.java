/*
 * Builds script content assist for event scripts. It registers an "event" variable proposal with
 * the event icon, then loads member proposals from a template editor resource chosen by the
 * project type. MOBILE, WEB and WEB_OLD each map to their own resource name. Any other value, null
 * included, makes the constructor throw a RuntimeException.
 */
package com.cyderex.ide.units.internal.editors;

import com.cyderex.commons.mf.ui.editors.script.ScriptProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.assistant.VariableProposal;
import com.cyderex.commons.mf.ui.editors.script.helpers.ScriptKind;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.units.ComponentsImages;

public final class EventEditorProposalProvider extends ScriptProposalProvider {
	public EventEditorProposalProvider(ComponentsProjectType componentsProjectType) {
		super(ScriptKind.of("com.cyderex.ide.units", "event"));
		VariableProposal elementVar = new VariableProposal("event", "Element", "The event element", ComponentsImages.EVENT.get());
		addVariableProposal(elementVar);

		if(ComponentsProjectType.MOBILE==componentsProjectType) {
			loadMemberProposals("com.cyderex.ide.units", "MobileTemplateEditor");
		} else if(ComponentsProjectType.WEB==componentsProjectType) {
			loadMemberProposals("com.cyderex.ide.units", "WebTemplateEditor");
		} else if(ComponentsProjectType.WEB_OLD==componentsProjectType) {
			loadMemberProposals("com.cyderex.ide.units", "TemplateEditor");
		} else {
			throw new RuntimeException("Unexpected type "+componentsProjectType);
		}
	}
}
